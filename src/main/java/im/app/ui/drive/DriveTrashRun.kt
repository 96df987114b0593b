/*
 * Runs a batch trash call and turns its per-item results into a single toast, then tells the drive
 * and the screen to refresh. Cancellation is passed through, and any other exception goes to
 * driveFail instead.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.DriveUi
import im.core.protocol.DriveResults
import java.util.concurrent.CancellationException

/** Generic trash mutation: run, keep the results that failed, toast the first failure's hint,
 *  else toast the confirmation, then bump [reload] + drive.notifyChanged(). */
suspend fun driveTrashRun(
    block: suspend () -> DriveResults,
    okText: String,
    account: AccountSession,
    reload: MutableIntState,
) {
    try {
        // Only failed entries are kept. A partial failure still counts as finished, so the notify
        // and reload below run either way.
        val out = block().results.filter { !it.ok }
        Toasts.show(if (out.isEmpty()) okText else DriveUi.errorHint(out.first().code, ""))
        account.drive.notifyChanged(0L)
        reload.intValue++
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the general Exception catch
        // below.
        throw e
    } catch (e: Exception) {
        driveFail(e, "trash action")
    }
}
