/*
 * Uploads one assistant draft attachment. For non-images it first reads the content size,
 * rejecting oversized files or recording its size. It then prepares a local file, rechecks its
 * size, requests an upload token, PUTs the object, confirms it, and marks the draft uploaded. The
 * draft list in vm is shared state: work after preparation is skipped once the draft is gone.
 * Failures log, toast and drop the draft, and finally removes temporary files.
 */
package im.app.ui.assistant

import android.net.Uri
import android.provider.OpenableColumns
import im.app.media.MediaException
import im.app.media.MediaFiles
import im.app.media.discardCameraSource
import im.app.media.prepareContainerImage
import im.app.media.prepareFile
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.presentation.AssistantUi
import java.io.File
import java.util.concurrent.CancellationException

/** 准备附件并上传：申请上传凭证、PUT 对象、确认完成，最后清理本地临时文件。 */
internal suspend fun uploadAttachment(
    vm: AssistantViewModel,
    image: Boolean,
    uri: Uri,
    key: String,
    kind: String,
) {
    if (!image) {
        val size =
            runCatching {
                vm.media.context.contentResolver
                    .query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L
                    } ?: -1L
            }.getOrDefault(-1L)
        val blocked = AssistantUi.tooLarge(size, false)
        if (blocked != null) {
            Toasts.show(blocked)
            vm.removeDraft(key)
            vm.media.discardCameraSource(uri)
            return
        }
        vm.updateDraft(key) { it.copy(size = size) }
    }
    // 记录本地临时文件，供 finally 统一清理
    var name: String? = null
    var mime: String? = null
    var source: File? = null
    var publish: File? = null
    try {
        val srcFile: File
        if (image) {
            val i = vm.media.prepareContainerImage(uri, true)
            publish = File(i.path)
            source = null
            // The draft may already have been removed, so the index is checked before storing the
            // local path and dimensions.
            val index = vm.drafts.indexOfFirst { it.key == key }
            if (index >= 0) {
                vm.drafts[index] = vm.drafts[index].copy(localPath = i.path, width = i.width, height = i.height)
            }
            srcFile = publish
            name = publish.name
            mime = MediaFiles.mimeOfName(publish.name)
        } else {
            val prepared = vm.media.prepareFile(uri)
            val s = File(prepared.path)
            source = s.parentFile
            srcFile = s
            mime = prepared.mime
            name = prepared.name
        }
        // 超出大小限制时抛 MediaException，由下方 catch 走统一失败路径
        if (vm.drafts.any { it.key == key }) {
            val size = srcFile.length()
            AssistantUi.tooLarge(size, image)?.let { throw MediaException(it) }
            val src = name!!
            // Token, PUT, then complete; the draft's url (which marks it uploaded) is set only after
            // all three succeed.
            val r = vm.account.fileApi.uploadToken(kind, src, size, mime, 0)
            vm.account.objectStorage.put(r, srcFile)
            vm.account.fileApi.complete(r.objectKey)
            vm.updateDraft(key) { d -> d.copy(url = r.fileUrl, name = src, size = size) }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation skips the failure toast and draft removal.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "Assistant", "upload failed", e)
        if (vm.drafts.any { it.key == key }) {
            Toasts.show(if (e is MediaException) e.message ?: "上传失败" else "上传失败，请重试")
            vm.removeDraft(key)
        }
    } finally {
        // For files this is the prepared file's whole parent directory.
        source?.deleteRecursively()
        // An image whose draft still exists keeps its file, because localPath points to it.
        if (!image) vm.media.discardCameraSource(uri) else if (vm.drafts.any { it.key == key }) Unit else publish?.delete()
    }
}
