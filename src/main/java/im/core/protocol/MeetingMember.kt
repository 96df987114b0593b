/*
 * A serializable meeting participant record where only userId must be present when decoding.
 * Missing role, timestamps and tenant fields decode as zero, and missing text fields such as
 * state, device, name and avatar decode as empty strings.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingMember(
    val userId: Long,
    val role: Int = 0,
    val state: String = "",
    val invitedBy: Long = 0,
    val joinedAt: Long = 0,
    val leftAt: Long = 0,
    val requestedAt: Long = 0,
    val deviceType: String = "",
    val deviceId: String = "",
    val name: String = "",
    val avatar: String = "",
    val tenantId: Long = 0,
    val tenantName: String = "",
    val rtcUserId: String = "",
)
