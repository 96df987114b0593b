/*
 * Items in a chat timeline. Notice and Bubble both wrap a message and take their key from its
 * local id, a Separator is given its key, and a Gap builds its key from the seq where it starts.
 */
package im.core.presentation

import im.core.model.Message
import im.core.model.MessageGap

/** 聊天时间线上的一项；[key] 在同一列表里唯一。 */
sealed interface TimelineItem {
    val key: String

    /** 带消息的项：气泡或居中提示。 */
    sealed interface Msg : TimelineItem {
        val message: Message
        /**
         * A Notice and a Bubble for the same message would get the same key.
         */
        override val key: String get() = "m-${message.localId}"
    }

    /** 时间分隔；[afterGap] 表示紧跟在缺口之后。 */
    data class Separator(val text: String, override val key: String, val afterGap: Boolean) : TimelineItem

    /** 尚未拉取的一段消息。 */
    data class Gap(val gap: MessageGap) : TimelineItem {
        /**
         * Two gaps that start at the same fromSeq would share a key.
         */
        override val key: String get() = "gap-${gap.fromSeq}"
    }

    /** 撤回或系统消息；[revokedBy] 撤回人，0 为发送者本人，-1 为未知。 */
    data class Notice(override val message: Message, val revokedBy: Long) : Msg

    /** 一条消息气泡。 */
    data class Bubble(
        override val message: Message,
        val mine: Boolean,
        val showSender: Boolean,
        val state: BubbleState,
        val reason: String?,
    ) : Msg
}
