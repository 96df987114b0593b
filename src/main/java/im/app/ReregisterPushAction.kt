/*
 * Asks the graph to register the vendor push token's channel and token with the server, logging
 * any failure except cancellation.
 */
package im.app

import im.app.push.VendorPush
import im.core.model.ImLog
import java.util.concurrent.CancellationException

/**
 * Best-effort re-register of the vendor push token with the server. Failures
 * other than cancellation are logged.
 */
internal class ReregisterPushAction(
    private val graph: AppGraph,
    private val token: VendorPush.Token,
) {
    suspend fun run() {
        val t = runCatching {
            graph.registerPush(token.channel, token.token)
        }.exceptionOrNull()
        // runCatching also traps cancellation, so this check keeps cancellations out of the
        // warning log.
        if (t is CancellationException) throw t
        if (t != null) {
            ImLog.sink.log('W', "AppGraph", "re-register push failed: ${t.message}", null)
        }
    }
}
