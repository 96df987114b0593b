/*
 * Runs as an endless worker. Each pass drains pending videos and logs any failure, except
 * cancellation, which is rethrown and ends the loop. It then suspends until the next wakeup
 * arrives.
 */
package im.app.media

import im.core.model.ImLog
import java.util.concurrent.CancellationException

internal class VideoSenderStart(
    private val sender: VideoSender,
) {
    suspend fun run() {
        // drain pending videos, then wait for the next wakeup
        while (true) {
            try { sender.drain() } catch (error: CancellationException) { throw error } catch (error: Exception) { ImLog.sink.log('E', "VideoSender", "process videos failed", error) }
            sender.wakeup.receive()
        }
    }
}
