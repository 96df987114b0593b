/*
 * Serializable wrapper carrying exactly one ServerMeeting under the key meeting.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingOnly(
    val meeting: ServerMeeting,
)
