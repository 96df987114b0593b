/*
 * Serializable attendee record: userId is required, while rsvp falls back to 0 when absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ServerCalendarAttendee(val userId: Long, val rsvp: Int = 0)
