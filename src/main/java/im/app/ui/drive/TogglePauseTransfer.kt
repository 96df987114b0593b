/*
 * Toggles one drive transfer between paused and running, choosing the call from its current state
 * and addressing it by task id.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.core.model.DriveTransfer

// Pause a transfer whose state is 1 or 2; resume it in any other state.
suspend fun togglePauseTransfer(account: AccountSession, t: DriveTransfer) {
    val transfers = account.drive.transfers
    if (t.state == 1 || t.state == 2) {
        transfers.pause(t.taskId)
    } else {
        transfers.resume(t.taskId)
    }
}
