/*
 * Runs block with any prove panel marked busy and clears busy afterwards, even on failure.
 * VerifyAborted posts a Failed event for panelId. Other exceptions are logged, then posted as
 * Failed if they are ApiExceptions that fatal accepts, and otherwise passed to onPanelError.
 */
package im.core.presentation

import im.core.model.ApiException
import im.core.model.ImLog
import java.util.concurrent.CancellationException

/** Runs [block] while the prove panel (if shown) is marked busy. */
suspend fun VerifyFlow.work(block: suspend () -> Unit, panelId: Int, fatal: (Exception) -> Boolean) {
    (_panel.value as? VerifyPanel.Prove)?.let {
        _panel.value = it.copy(busy = true)
    }
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is never reported as a failure.
        throw e
    } catch (expected: VerifyAborted) {
        post(VerifyFlow.Event.Failed(panelId, expected))
    } catch (e: Exception) {
        "verify panel request failed: ${e.message}".also { ImLog.sink.log('W', "Verify", it, null) }
        if (e is ApiException && fatal(e)) post(VerifyFlow.Event.Failed(panelId, e)) else onPanelError(e)
    } finally {
        (_panel.value as? VerifyPanel.Prove)?.let {
            _panel.value = it.copy(busy = false)
        }
    }
}
