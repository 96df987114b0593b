/*
 * Turns loaded messages into an ordered list of viewable items and finds the starting index.
 * Images parse as ImageContent. Files parse as FileContent and become either a video entry or a
 * rendered image. Other types, unparsable content and non-NORMAL messages are dropped.
 */
package im.app.ui.chat

import im.core.model.Message
import im.core.model.MessageStatus
import im.core.presentation.GroupQr
import im.core.presentation.ImageAttachment
import im.core.presentation.ViewerImage
import im.core.protocol.FileContent
import im.core.protocol.ImageContent
import im.core.protocol.ProtocolJson

/** 把已加载的消息过滤成可浏览的图片，并给出起始位置。 */
internal fun viewerImages(messages: List<Message>, localId: Long): Pair<List<ViewerImage>, Int> {
    val images = buildList {
        messages.forEach { m ->
            // 仅正常状态的消息进入图片浏览列表。
            val item = if (m.status != MessageStatus.NORMAL) {
                null
            } else when (m.type) {
                "image" -> runCatching { ImageContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull()
                    ?.let { ViewerImage(m.localId, m.msgId, it.url, it.thumbUrl, m.localPath, width = it.width, height = it.height) }
                "file" -> runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull()?.let { f ->
                    if (f.video != null) {
                        // The localFlags bit with value 4 becomes the sent argument for
                        // GroupQr.video.
                        val sent = m.type == "file" && m.localFlags and 4 != 0
                        GroupQr.video(m.localId, m.msgId, f, m.localPath, sent)
                    } else if (ImageAttachment.renders(m.type, f.mime, f.name)) {
                        ViewerImage(m.localId, m.msgId, f.url, "", name = f.name, localPath = m.localPath)
                    } else null
                }
                else -> null
            }
            if (item != null) add(item)
        }
    }
    // If no item has localId, indexOfFirst returns -1, which is clamped to 0 so the viewer opens
    // at the first item.
    return images to images.indexOfFirst { it.localId == localId }.coerceAtLeast(0)
}
