package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession

// 加载共享或最近列表。
internal suspend fun refreshDriveList(
    shared: Boolean,
    account: AccountSession,
    cursorState: MutableState<*>,
    itemsState: MutableState<*>,
    failedState: MutableState<*>,
    refreshingState: MutableState<*>
) = loadDriveList(shared, account, cursorState, itemsState, failedState, refreshingState, false)
