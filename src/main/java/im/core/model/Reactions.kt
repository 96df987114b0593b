package im.core.model

/**
 * 消息表情回应：表情集与可回应的消息类型。
 */
object Reactions {
    /** 可用表情的协议码，按展示顺序。 */
    val EMOJIS: List<String> = listOf("thumbs_up", "check", "ok_hand", "joy")

    /** 可回应的消息类型。 */
    val REACTABLE_TYPES = setOf(
        "text", "image", "file", "audio",
        "location", "card", "chat_record",
    )

    /** 有 seq、状态正常且类型可回应的消息才可回应。 */
    fun reactable(message: Message): Boolean =
        message.msgSeq > 0 && message.status == MessageStatus.NORMAL && message.type in REACTABLE_TYPES

    /** 按 [EMOJIS] 顺序取每个表情首个次数大于 0 的聚合。 */
    fun ordered(items: List<ReactionCount>): List<ReactionCount> =
        EMOJIS.mapNotNull { e -> items.firstOrNull { it.emoji == e && it.count > 0 } }
}
