package im.core.protocol

import kotlinx.serialization.Serializable

/** A meeting command issued by one user, optionally aimed at another user. */
@Serializable
data class MeetingCommandPayload(
    val meetingId: Long = 0,
    val command: String = "",
    val by: Long = 0,
    val userId: Long = 0,
)
