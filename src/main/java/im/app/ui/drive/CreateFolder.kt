/*
 * Creates a folder through the drive API, then refreshes the parent and runs the callback.
 */
package im.app.ui.drive

import im.app.AccountSession
import java.util.concurrent.CancellationException

// Create a folder under parentId, notify the drive of the change and then call
// done. Failures other than cancellation are passed to driveFail.
suspend fun createFolder(account: AccountSession, parentId: Long, name: String, done: () -> Unit) {
        val drive = account.drive
        try {
            drive.api.createFolder(parentId, name, newReqId())
            drive.notifyChanged(parentId)
            // done runs only if both the API call and the notification succeed.
            done()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            driveFail(e, "create folder")
        }
    }
