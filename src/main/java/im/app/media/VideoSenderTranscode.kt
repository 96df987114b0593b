/*
 * Transcodes a media composition into an H.264 video with AAC audio, asking for a 2,000,000 bit/s
 * video bitrate, and suspends until export ends. The transformer listener completes the
 * continuation on success or error. While the continuation is active, a polling coroutine launched
 * on `scope` stores changed progress for `localId` in the sender's progress map. Cancelling the caller
 * stops the poller and cancels the transformer on the main dispatcher.
 */
package im.app.media

import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal suspend fun VideoSender.transcode(
    composition: Composition,
    out: java.io.File,
    localId: Long,
): Unit = coroutineScope {
    // With fallback enabled, the factory can move to settings the device encoder supports instead
    // of failing when it cannot meet the requested ones.
    val encoderFactory = DefaultEncoderFactory.Builder(context.applicationContext)
        .setRequestedVideoEncoderSettings(
            VideoEncoderSettings.Builder().setBitrate(2_000_000).build()
        )
        .setEnableFallback(true)
        .build()
    kotlinx.coroutines.suspendCancellableCoroutine<Unit> { cont ->
        // Progress poller; launched once the transformer exists.
        var job: Job? = null
        val transformer = Transformer.Builder(context.applicationContext)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(encoderFactory)
            .addListener(object : androidx.media3.transformer.Transformer.Listener {
                override fun onCompleted(
                    composition: Composition,
                    exportResult: androidx.media3.transformer.ExportResult,
                ) {
                    // Stopping the poller before resuming means no progress update follows the
                    // final result.
                    job?.cancel()
                    // Success, error, a throwing start and cancellation can all race to finish the
                    // continuation, so each checks isActive and only the first one resumes it.
                    if (cont.isActive) cont.resume(Unit)
                }
                override fun onError(
                    composition: Composition,
                    exportResult: androidx.media3.transformer.ExportResult,
                    exportException: androidx.media3.transformer.ExportException,
                ) {
                    job?.cancel()
                    if (cont.isActive) cont.resumeWithException(exportException)
                }
            })
            .build()
        val holder = ProgressHolder()
        // The poller is launched in `scope`, not in this coroutineScope, and it ends itself once
        // the continuation is no longer active.
        job = scope.launch(kotlinx.coroutines.Dispatchers.Main) {
            var last = -1L
            while (cont.isActive) {
                // Progress is read only when the state is available; other states skip this tick
                // without reporting.
                if (transformer.getProgress(holder) ==
                    androidx.media3.transformer.Transformer.PROGRESS_STATE_AVAILABLE
                ) {
                    val pct = holder.progress.toLong()
                    // Only changes are forwarded, so reading 42 on two ticks in a row sends one
                    // update.
                    if (pct != last) {
                        _progress.update { it + (localId to pct / 100f) }
                        last = pct
                    }
                }
                kotlinx.coroutines.delay(500)
            }
        }
        cont.invokeOnCancellation {
            job?.cancel()
            // The transformer has to be cancelled on the main looper.
            this@coroutineScope.launch(NonCancellable + Dispatchers.Main) {
                // The NonCancellable context lets this launch run even though the surrounding
                // scope is being cancelled, and runCatching absorbs any failure from cancel.
                runCatching { transformer.cancel() }
            }
        }
        try {
            // start returns before the export finishes, and the result arrives through the
            // listener, so only a synchronous failure is handled here.
            transformer.start(composition, out.path)
        } catch (e: Exception) {
            job?.cancel()
            if (cont.isActive) cont.resumeWithException(e)
        }
    }
}
