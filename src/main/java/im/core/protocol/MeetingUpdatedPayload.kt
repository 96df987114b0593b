/*
 * Serializable payload carrying a meetingId, which decodes as zero when missing.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingUpdatedPayload(
    val meetingId: Long = 0
)
