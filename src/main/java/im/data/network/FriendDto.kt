/*
 * Serializable friend entry; when decoding, a missing remark becomes empty and a missing createdAt
 * becomes zero.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FriendDto(
    val userId: Long,
    val remark: String = "",
    val createdAt: Long = 0,
)
