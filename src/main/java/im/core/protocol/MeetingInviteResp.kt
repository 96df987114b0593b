/*
 * Serializable invite response; absent fields decode to an empty items list and a null meeting.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingInviteResp(
    val items: List<MeetingInviteResult> = emptyList(),
    val meeting: ServerMeeting? = null,
)
