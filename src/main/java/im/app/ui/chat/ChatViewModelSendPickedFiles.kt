/*
 * Sends each picked item in order, forwarding picks that reference an existing message and sending
 * the rest as local files. Failures are counted and the first error is kept, so that one summary
 * notice is set after the loop.
 */
package im.app.ui.chat

import im.app.media.MediaException
import im.core.model.ImLog
import im.core.presentation.FilePickItem
import im.core.sync.FileExpiredException
import java.util.concurrent.CancellationException

/**
 * Sends picked files one by one. A pick is either a local file or a reference
 * to an existing message, which is forwarded. Failures are counted and
 * reported once at the end.
 */
suspend fun ChatViewModel.sendPickedFiles(
    items: List<FilePickItem>,
    replyIndex: Int = -1,
    replyTo: Long = 0L,
) {
    // failed counts every pick that threw and every forward that returned null. firstError keeps
    // only the earliest exception.
    var failed = 0
    var firstError: Throwable? = null
    items.forEachIndexed { index, item ->
        try {
            val ref = item.message
            if (ref != null) {
                // A null result means the forward was not sent
                if (account.client.sendQueue.sendForward(cid, ref) == null) failed++
            } else {
                val uri = media.savedUri(item.path)
                // Only the pick at replyIndex carries the reply reference
                val reference = if (index == replyIndex) replyTo else 0L
                sendLocalFile(uri, reference)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the loop instead of being counted as a
            // failure.
            throw e
        } catch (e: FileExpiredException) {
            // Expired files are counted without a log entry.
            failed++
            if (firstError == null) firstError = e
        } catch (e: Exception) {
            ImLog.sink.log('W', "ChatViewModel", "send picked file failed", e)
            failed++
            if (firstError == null) firstError = e
        }
    }
    if (failed > 0) {
        // With a single pick, an expired file gets its own notice and a MediaException shows its
        // own message. Otherwise the count notice is used, for example when 2 of 5 picks fail.
        notice.value =
            if (items.size == 1 && firstError is FileExpiredException) {
                "文件已过期，无法转发"
            } else {
                (firstError as? MediaException)?.message?.takeIf { items.size == 1 }
                    ?: "$failed 个文件发送失败"
            }
    }
}
