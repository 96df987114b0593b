package im.core.model

/** 好友。 */
data class Friend(
    val userId: Long,
    val remark: String,
    val createdAt: Long,
)
