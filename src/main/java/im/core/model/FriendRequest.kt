package im.core.model

/** 好友请求。 */
data class FriendRequest(
    val requestId: Long,
    val fromUserId: Long,
    val toUserId: Long,
    val message: String,
    val status: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
