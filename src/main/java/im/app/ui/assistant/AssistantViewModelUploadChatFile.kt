/*
 * Uploads a chat message's attachment as a reference file for a draft: it reuses a local copy or
 * downloads one, checks the size, gets an upload token, puts the bytes to object storage and
 * completes the upload. Success fills in that draft's size and url; failure shows a toast and
 * removes the draft.
 */
package im.app.ui.assistant

import im.app.media.MediaException
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.model.Message
import im.core.presentation.AssistantUi
import im.core.presentation.FilePickItem
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import im.core.sync.FileExpiredException
import java.io.File
import java.util.concurrent.CancellationException

/**
 * 把聊天消息里的附件上传为引用文件: 本地副本优先, 没有才重新下载一次.
 * 成功后回填草稿的 size/url, 失败则提示并移除该草稿.
 */
internal suspend fun AssistantViewModel.uploadChatFile(
    message: Message,
    item: FilePickItem,
    key: String,
) {
    try {
        val content = FileContent.parse(ProtocolJson.parseToJsonElement(message.content))
        // The local path is used only if it names a regular file longer than zero bytes; otherwise
        // content.url is downloaded.
        val cached = message.localPath.takeIf { it.isNotEmpty() }
            ?.let { path -> File(path).takeIf { f -> f.isFile && f.length() > 0L } }
        val file = cached ?: media.download(
            content.url, item.name, keep = true,
        )
        AssistantUi.tooLarge(file.length(), false)?.let { throw MediaException(it) }
        val mime = item.mime.ifBlank { media.mimeOfName(item.name) }
        val staged = account.fileApi.uploadToken(
            kind = "file", name = item.name, size = file.length(),
            mime = mime, appId = 0,
        )
        account.objectStorage.put(staged, file)
        account.fileApi.complete(staged.objectKey)
        // If no draft has this key, indexOfFirst gives -1 and nothing is updated.
        drafts.indexOfFirst { it.key == key }.takeIf { it >= 0 }?.let { i ->
            drafts[i] = drafts[i].copy(size = file.length(), url = staged.fileUrl)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops without a toast or removing the draft.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "Assistant", "upload chat file failed", e)
        val msg = when (e) {
            is FileExpiredException -> "文件已过期或已被清理"
            is MediaException -> e.message ?: "上传失败"
            else -> "上传失败，请重试"
        }
        Toasts.show(msg)
        drafts.removeAll { it.key == key }
    }
}
