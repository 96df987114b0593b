package im.core.model

/** 一条消息的表情回应聚合及其更新时间。 */
data class MessageReactions(
    val cid: Long,
    val msgSeq: Long,
    val reactions: List<ReactionCount>,
    val updatedAt: Long,
)
