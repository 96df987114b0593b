/*
 * Serializable friend request record that converts into the core FriendRequest model, copying
 * every field unchanged.
 */
package im.data.network

import im.core.model.FriendRequest
import kotlinx.serialization.Serializable

/**
 * Only the three ids are required; any other field missing from the decoded input becomes an empty
 * string or zero.
 */
@Serializable
data class FriendRequestDto(
    val requestId: Long,
    val fromUserId: Long,
    val toUserId: Long,
    val message: String = "",
    val status: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    /**
     * Named arguments make the order of arguments here irrelevant, and status passes through as a
     * raw Int without checks.
     */
    fun toModel(): FriendRequest {
        return FriendRequest(
            status = status,
            requestId = requestId,
            fromUserId = fromUserId,
            toUserId = toUserId,
            createdAt = createdAt,
            updatedAt = updatedAt,
            message = message
        )
    }
}
