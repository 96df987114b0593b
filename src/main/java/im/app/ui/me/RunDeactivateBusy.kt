/*
 * Runs a deactivation step and turns its failure into screen state. Cancellation propagates and
 * VerifyAborted ends quietly. Other exceptions are logged and mapped to an error message, and busy
 * is reset to false on every path.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.Deactivations
import im.core.presentation.VerifyAborted
import java.util.concurrent.CancellationException

suspend fun runDeactivateBusy(
    block: suspend () -> Unit,
    personalName: String,
    error: MutableState<String?>,
    sentAt: MutableLongState,
    retryAfter: MutableIntState,
    busy: MutableState<Boolean>,
) {
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as an error.
        throw e
    } catch (e: VerifyAborted) {
        return
    } catch (e: Exception) {
        ImLog.sink.log('W', "Deactivate", "failed: ${e.message}", null)
        error.value = Deactivations.error(e, personalName)
        // For example, retryAfterSeconds of 30 stores the current time and 30, while zero leaves
        // both states as they were.
        if (e is ApiException && e.retryAfterSeconds > 0) {
            sentAt.longValue = System.currentTimeMillis()
            retryAfter.intValue = e.retryAfterSeconds
        }
    } finally {
        busy.value = false
    }
}
