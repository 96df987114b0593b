/*
 * Polls a running Transformer every 300 ms and stores the progress as a 0..1 fraction per local id
 * in the sender's progress map. On every fifth poll, about every 1.5 s, it checks on IO whether
 * the message is still pending.
 */
package im.app.media

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class VideoSenderTranscodeLoop(
    private val transformer: Transformer,
    private val holder: ProgressHolder,
    private val sender: VideoSender,
    private val cont: CancellableContinuation<Unit>,
    private val localId: Long,
) {
    suspend fun run() {
        // poll progress every 300 ms into the progress map
        var tick = 0
        // The loop body is empty, because the block after the delay is the loop condition.
        // Returning false from the label is the only normal exit.
        while (delay(300).let {
            val p = transformer.getProgress(holder)
            if (p == Transformer.PROGRESS_STATE_AVAILABLE)
                sender._progress.update { it + (localId to holder.progress / 100f) }
            // every fifth poll: stop transcoding once the local message is no longer pending
            if (++tick % 5 == 0 && !withContext(Dispatchers.IO) { VideoSenderTranscodeAlive(sender, localId).run() }) return@let false
            true }) {}
        // This is reached only after the pending check fails. It stops the transformer and cancels
        // the continuation the transcode is waiting on.
        transformer.cancel(); cont.cancel(null)
    }
}
