package im.core.model

/** 收藏。 */
data class Favorite(
    val favoriteId: Long, val type: String, val content: String, val cid: Long,
    val msgSeq: Long, val convType: Int, val convName: String, val senderId: Long, val senderName: String,
    val ts: Long, val createdAt: Long,
)
