/*
 * Sends the chosen identity id to the server as the last-used identity, without affecting local
 * state.
 */
package im.app

import im.core.model.ImLog
import java.util.concurrent.CancellationException

/**
 * Best-effort server mirror of the "last-used identity" choice. Failures other
 * than cancellation are logged.
 */
internal class SwapToLastIdentityAction(
    private val graph: AppGraph,
    private val target: Long,
) {
    suspend fun run() {
        // Any failure is captured instead of thrown, so a server error never breaks the caller's
        // identity swap; only non-cancellation failures get logged.
        val t = runCatching {
            graph.authApi.setLastIdentity(target)
        }.exceptionOrNull()
        if (t != null && t !is CancellationException) {
            ImLog.sink.log('W', "AppGraph", "last identity failed: ${t.message}", null)
        }
    }
}
