/*
 * Runs a submit block, turning any failure into an error message and always clearing the busy
 * flag.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState

import im.app.AppGraph
import im.core.presentation.LoginMode

import java.util.concurrent.CancellationException

class LoginSubmitTask(
    val block: suspend () -> Unit,
    val graph: AppGraph,
    val mode: LoginMode,
    val errorState: MutableState<String?>,
    val busyState: MutableState<Boolean>,
) {
    suspend fun invoke() {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of showing a login error.
            throw e
        } catch (error: Exception) {
            errorState.value = loginFailure(graph, error, mode)
        } finally {
            // Runs on success, failure and cancellation alike.
            busyState.value = false
        }
    }
}
