package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.protocol.DriveNode

// 加载共享或最近列表。
internal suspend fun refreshDriveList(
    shared: Boolean,
    account: AccountSession,
    cursorState: MutableState<String>,
    itemsState: MutableState<List<DriveNode>?>,
    failedState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>
) = loadDriveList(shared, account, cursorState, itemsState, failedState, refreshingState, false)
