package im.core.model

/** 单个表情的聚合：次数、点过该表情的成员 id、本人是否点过。 */
data class ReactionCount(
    val count: Int,
    val emoji: String,
    val userIds: List<Long>,
    /** 本人是否已点过该表情 */
    val mine: Boolean,
)
