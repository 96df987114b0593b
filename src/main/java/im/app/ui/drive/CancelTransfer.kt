/*
 * Cancels a single drive transfer through the account's transfer manager.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.core.model.DriveTransfer

// Cancel one transfer.
suspend fun cancelTransfer(account: AccountSession, t: DriveTransfer) {
        account.drive.transfers.cancel(t.taskId)
    }
