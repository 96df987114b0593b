/*
 * Turns an image message into the fields needed to save it as a sticker, read from the message's
 * parsed content.
 */
package im.core.presentation

import im.core.model.Message
import im.core.model.MessageStatus

/** 把聊天里的图片加为表情。 */
object Stickers {
    /** 要加的图：地址、缩略图、宽高与字节数。 */
    data class Source(val url: String, val thumbUrl: String, val width: Int, val height: Int, val size: Long)

    /** 已发出的正常图片消息才能加为表情；没有地址的不行。 */
    fun sourceOf(message: Message): Source? {
        /**
         * Any of these fails the message: a type other than image, a status other than NORMAL, or
         * a msgSeq of zero or less.
         */
        if (message.type != "image" || message.status != MessageStatus.NORMAL || message.msgSeq <= 0L) return null
        val c = SummaryFormatter.parse(message.content)
        /**
         * Only the url is required. An empty thumb_url is passed through, and so are whatever
         * width, height and size CardUi returns.
         */
        val url = CardUi.string("url", c).takeIf { it.isNotEmpty() } ?: return null
        return Source(
            url, CardUi.string("thumb_url", c), CardUi.long("width", c).toInt(), CardUi.long("height", c).toInt(),
            CardUi.long("size", c),
        )
    }
}
