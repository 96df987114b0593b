/*
 * Serializable record of one group member's changed fields; missing keys decode to zero or empty
 * defaults.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberUpdatedPayload(
    val groupId: Long = 0L,
    val cid: Long = 0L,
    val userId: Long = 0L,
    val nickname: String = "",
    val role: Int = 0,
    val mutedUntil: Long = 0L
)
