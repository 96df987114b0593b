/*
 * Bumps a counter on every drive change event so that its readers reload. It suspends while
 * collecting.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession

// 监听云盘变更事件，每次变更触发重新加载。
internal suspend fun watchDriveChanges(account: AccountSession, reloadState: MutableIntState) {
    account.drive.changed.collect { reloadState.intValue++ }
}
