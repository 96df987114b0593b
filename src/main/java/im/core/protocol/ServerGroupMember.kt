/*
 * Serializable group member record; absent fields other than userId decode to defaults.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ServerGroupMember(
    val userId: Long,
    val role: Int = 1,
    val nickname: String = "",
    val joinedAt: Long = 0,
    val mutedUntil: Long = 0,
)
