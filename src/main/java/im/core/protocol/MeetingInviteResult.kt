/*
 * Per-user invite outcome; userId must be present, while code defaults to 0.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingInviteResult(
    val userId: Long,
    val code: Int = 0,
)
