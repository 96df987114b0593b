package im.core.model

/** 好友请求。 */
data class FriendRequest(
    val status: Int,
    val requestId: Long,
    val fromUserId: Long,
    val toUserId: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val message: String,
)
