/*
 * A single POST deletes all given ids, and the reply carries one result per item. If any item
 * failed, a toast shows the failed count and the hint for the first failure. The reload counter is
 * bumped afterwards, even on partial failure. Cancellation is rethrown so the scope can stop,
 * while any other exception goes to driveFail and skips the reload.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.DriveUi
import im.core.protocol.DriveResults
import im.data.network.AppApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Deletes the given nodes; the server answers per item, so failures are counted and reported
 * with the hint of the first failed item. The folder is reloaded afterwards.
 */
fun driveFolderDelete(
    account: AccountSession,
    ids: List<Long>,
    reloadState: MutableIntState,
): suspend CoroutineScope.() -> Unit = {
    try {
        val api = account.drive.api as AppApi
        val reqId = newReqId()
        val body = api.ids(ids, reqId)
        val results = api.http.post("/drive/nodes/delete", body, DriveResults.serializer(), true) as DriveResults
        // Example: with results ok, fail(a), fail(b), the toast reports 2 and uses code a's hint.
        val failed = results.results.firstOrNull { !it.ok }
        if (failed != null) {
            val failedCount = results.results.count { !it.ok }
            Toasts.show("$failedCount \u9879\u6ca1\u5220\u6389\uff1a" + DriveUi.errorHint(failed.code, ""))
        }
        // The counter increase is what other code watching reloadState reacts to. It runs after
        // both success and partial failure.
        reloadState.intValue = reloadState.intValue + 1
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "delete")
    }
}
