/*
 * Two reads of a message's content for the chat screen: whether a tap opens it in the image
 * viewer, and the text with its mentions that goes back into the input after a recall.
 */
package im.app.ui.chat

import im.core.model.Message
import im.core.presentation.ImageAttachment
import im.core.presentation.MentionSpan
import im.core.presentation.MentionText
import im.core.protocol.FileContent
import im.core.protocol.Mention
import im.core.protocol.ProtocolJson
import im.core.protocol.TextContent

/** An image message, or a file that renders as an image by its mime or name. */
fun rendersAsImage(message: Message): Boolean = when (message.type) {
    "image" -> true
    "file" -> runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull()
        ?.let { ImageAttachment.renders("file", it.mime, it.name) } == true
    else -> false
}

/** 撤回的文本消息回填输入框：正文连同其中的 @。 */
fun refillOf(message: Message): MentionText {
    val content = runCatching { TextContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull()
        ?: return MentionText()
    val spans = content.mentions.mapNotNull { e ->
        runCatching { ProtocolJson.decodeFromJsonElement(Mention.serializer(), e) }.getOrNull()
    }.map { MentionSpan(it.offset, it.length, it.userId) }
    return MentionText(content.text, spans)
}
