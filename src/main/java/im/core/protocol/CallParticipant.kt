/*
 * Serializable per-user call state where only userId is required and other fields default when
 * missing.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CallParticipant(
    val userId: Long,
    val state: String = "ringing",
    val inviterId: Long = 0L,
    val invitedAt: Long = 0L,
    val joinedAt: Long = 0L,
    val leftAt: Long = 0L,
)
