/*
 * Keeps a call alive by polling the server in a loop and feeding each reply into apply. The call
 * ends when the server answers with code 8000.
 */
package im.app.call

import im.core.protocol.ServerCall
import im.core.model.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Sends a heartbeat every 10 s while active and applies the returned call state. */
internal suspend fun CallManager.heartbeatLoop(callId: Long) {
    while (currentCoroutineContext().isActive) {
        // The first beat goes out 10 seconds after the loop starts, not immediately.
        delay(10_000L)
        try {
            // mediaSeq is read before the request is sent, so apply receives the value that was
            // current when this beat began.
            val generation = mediaSeq
            apply(api.heartbeat(callId) as ServerCall, null, seq = generation)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (e.code == 8000) end(reason = "通话已结束")
        } catch (e: Exception) {
            // Other failures are ignored; the next beat tries again.
        }
    }
}
