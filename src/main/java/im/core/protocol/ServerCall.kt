/*
 * Holds one call record for serialization: its ids, media, state, result, timestamps and
 * participant list.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Only callId is required; when other keys are absent, media decodes to "audio", state to
 * "ringing", times to 0L and participants to an empty list.
 */
@Serializable
data class ServerCall(val callId: Long, val cid: Long = 0L, val callerId: Long = 0L, val calleeId: Long = 0L, val media: String = "audio", val state: String = "ringing", val result: String = "", val createdAt: Long = 0L, val answeredAt: Long = 0L, val endedAt: Long = 0L, val durationMs: Long = 0L, val convType: Int = 1, val participants: List<CallParticipant> = emptyList())
