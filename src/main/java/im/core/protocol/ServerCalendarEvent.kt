/*
 * Serializable calendar event record that nests optional location, reminder and attendee records.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Only eventId is required when decoding; any absent field takes its default, such as a null
 * location or empty lists.
 */
@Serializable
data class ServerCalendarEvent(
    val eventId: Long,
    val organizerId: Long = 0L,
    val title: String = "",
    val startAt: Long = 0L,
    val endAt: Long = 0L,
    val allDay: Int = 0,
    val meeting: Int = 0,
    val location: ServerCalendarLocation? = null,
    val notes: String = "",
    val reminders: List<ServerCalendarReminder> = emptyList(),
    val attendees: List<ServerCalendarAttendee> = emptyList(),
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
