/*
 * Runs as a suspend action that first prepares every picked item concurrently under a semaphore,
 * then releases the processing counter and camera sources, then sends the items in pick order.
 * Videos go through sendPickedVideo, and prepared images are enqueued on the account send queue as
 * image attachments. Failures are counted per kind. At the end it sets a single notice on the
 * model: an error message, failure counts, or a note that large images were downgraded.
 */
package im.app.ui.chat

import android.net.Uri
import im.app.media.MediaException
import im.app.media.discardCameraSource
import im.core.model.ImLog
import im.core.protocol.ImageContent
import im.core.protocol.ProtocolJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

/** Prepares picked images (one at a time for originals, up to three otherwise), sends them with the picked videos and reports failures. */
internal class ChatViewModelSendImages(
    private val original: Boolean,
    private val model: ChatViewModel,
    private val uris: List<Uri>,
    private val videos: Set<Uri>,
    private val imageCount: Int,
    private val replyTo: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val prepared = try {
            coroutineScope {
                prepareAll(
                    uris = uris,
                    videos = videos,
                    gate = Semaphore(if (original) 1 else 3),
                    model = model,
                    original = original,
                )
            }
        } catch (error: Throwable) {
            // The counter and camera sources are released on both paths, so a failed or cancelled
            // preparation still clears the processing count before the error is rethrown.
            model.processingImages.update { it - imageCount }
            uris.forEach { uri ->
                if (uri !in videos) model.media.discardCameraSource(uri)
            }
            throw error
        }
        model.processingImages.update { it - imageCount }
        uris.forEach { uri ->
            if (uri !in videos) model.media.discardCameraSource(uri)
        }
        var imageFailures = 0
        var videoFailures = 0
        var firstError: Throwable? = null
        // Cancellation is rethrown so it stops the loop instead of being counted as a failure, and
        // only the first real error is kept for the notice.
        fun record(error: Throwable) {
            if (error is CancellationException) throw error
            ImLog.sink.log('W', "ChatViewModel", "prepare picked media failed", error)
            if (firstError == null) firstError = error
        }
        uris.forEachIndexed { index, uri ->
            val replyFor = if (index == 0) replyTo else 0L
            if (uri in videos) {
                try {
                    model.sendPickedVideo(uri, replyFor)
                } catch (error: Throwable) {
                    videoFailures += 1
                    record(error)
                }
            } else {
                // A null slot means nothing was prepared for this index, so the item is skipped
                // without counting as a failure.
                val result = prepared[index] ?: return@forEachIndexed
                result.getOrNull()?.let { image ->
                    model.account.client.sendQueue.enqueueAttachment(
                        model.cid,
                        "image",
                        ProtocolJson.encodeToJsonElement(
                            ImageContent.serializer(),
                            ImageContent(width = image.width, height = image.height, size = image.size),
                        ),
                        image.path,
                        replyFor,
                    )
                }
                result.exceptionOrNull()?.let { error ->
                    imageFailures += 1
                    record(error)
                }
            }
        }
        if (imageFailures + videoFailures > 0) {
            model.notice.value =
                ((firstError as? MediaException)?.message?.takeIf { uris.size == 1 })
                    ?: when {
                        imageFailures > 0 && videoFailures > 0 ->
                            "$imageFailures 张图片、$videoFailures 个视频处理失败，没有发送"
                        imageFailures > 0 -> "$imageFailures 张图片处理失败，没有发送"
                        videoFailures > 0 -> "$videoFailures 个视频处理失败，没有发送"
                        else -> null
                    }
        } else if (prepared.any { it?.getOrNull()?.downgraded == true }) {
            model.notice.value = "超过 20MB 的图片已压缩发送"
        }
    }
}
