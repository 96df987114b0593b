/*
 * Serializable holder that pairs a friend request DTO with a server conversation.
 */
package im.data.network

import im.core.protocol.ServerConversation
import kotlinx.serialization.Serializable

@Serializable
data class AcceptedFriendDto(
    val request: FriendRequestDto,
    val conversation: ServerConversation,
)
