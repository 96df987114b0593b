/*
 * Serializable reply holding an optional meeting and openAt, which default to null and zero when
 * absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CalendarMeetingResp(
    val openAt: Long = 0L,
    val meeting: ServerMeeting? = null,
)
