/*
 * Saves a message's attachment on the device. Images go to the gallery as they are. Messages that
 * OrgTree.isVideo marks as video go to the gallery after decryption. Other files are decrypted,
 * saved to Downloads and added to the account's download records. Each path uses a local copy if
 * there is one and downloads otherwise, then posts a notice. Errors become notices, and the
 * message's local ID is always removed from saving at the end.
 */
package im.app.ui.chat

import androidx.lifecycle.viewModelScope

import im.core.model.ImLog
import im.core.model.Message
import im.core.presentation.OrgTree
import im.core.protocol.FileContent
import im.core.protocol.ImageContent
import im.core.protocol.ProtocolJson
import im.core.sync.FileExpiredException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** 保存消息（图片、视频 → 相册；普通文件 → 下载目录 + 「下载」记录）。 */
    fun ChatViewModel.save(m: Message) = viewModelScope.launch {
        try {
            when (m.type) {
                "image" -> {
                    // If the content can't be parsed, the job ends with no notice, but the finally
                    // block still clears saving.
                    val img = runCatching { ImageContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull() ?: return@launch
                    // Images are the only type fetched with decrypt = false; both file paths pass
                    // true.
                    val file = localOrDownload(m.localPath, img.url, "IMG_${m.msgId}.jpg", decrypt = false)
                    media.saveToGallery(file, "IMG_${m.msgId}.jpg")
                    notice.setValue("已保存到相册")
                }
                "file" -> {
                    if (OrgTree.isVideo(m)) {
                        // 视频文件 → 相册。
                        val f = runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull() ?: return@launch
                        // A blank name falls back to an ID-based one, e.g. msgId 42 gives
                        // "VID_42.mp4".
                        val name = f.name.ifBlank { "VID_${m.msgId}.mp4" }
                        val file = localOrDownload(m.localPath, f.url, name, decrypt = true)
                        media.saveVideoToGallery(file, name)
                        notice.setValue("视频已保存到相册")
                    } else {
                        val f = runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull() ?: return@launch
                        // Unlike the video path, f.name is used with no fallback name.
                        val file = localOrDownload(m.localPath, f.url, f.name, decrypt = true)
                        val dest = media.saveToDownloads(file, f.name, f.mime)
                        // The UI state is read after the suspending save, so the label uses the
                        // current group name, or the title if there is no group.
                        val s = ui.value
                        // The record stores the decrypted file's length and the path returned by
                        // saveToDownloads, not the remote source.
                        account.downloads.add(
                            name = f.name, size = file.length(), mime = f.mime,
                            source = "chat",
                            from = s.group?.name ?: s.title,
                            loc = dest, url = f.url
                        )
                        notice.setValue("已保存到「下载」")
                    }
                }
                else -> Unit
            }
        } catch (e: CancellationException) {
            // viewModelScope 里跑的挂起函数——吞掉取消会破坏协程取消契约，必须重抛。
            throw e
        } catch (e: FileExpiredException) {
            // An expired or cleaned-up file gets its own notice and isn't logged.
            notice.setValue("文件已过期或已被清理")
        } catch (e: Exception) {
            // Any other failure is logged as a warning with its exception, then shown as a generic
            // failure.
            ImLog.sink.log('W', "ChatViewModel", "save failed", e)
            notice.setValue("保存失败")
        } finally { saving.remove(m.localId) }
    }
