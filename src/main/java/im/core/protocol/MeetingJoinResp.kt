/*
 * Reply to a meeting join, carrying meeting and RTC data; a missing inviteResults decodes as an
 * empty list.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MeetingJoinResp(
    val meeting: ServerMeeting,
    val rtc: MeetingRtc,
    val inviteResults: List<MeetingInviteResult> = emptyList(),
)
