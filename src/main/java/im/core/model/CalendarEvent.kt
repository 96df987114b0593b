/*
 * Immutable calendar event record with timing, location, reminders, an optional attendee list and
 * the current user's response status.
 */
package im.core.model

data class CalendarEvent(
    val eventId: Long,
    val organizerId: Long,
    val title: String,
    val startAt: Long,
    val endAt: Long,
    val allDay:Boolean,
    val meeting:Boolean,

    val location:CalendarLocation?,
    val notes:String = "",
    val reminders:List<Int> = emptyList(),
    val attendees:List<CalendarAttendee>? = null,
    /** 当前用户对这个日程的响应状态 */
    val myRsvp:Int = 0,
    val updatedAt:Long
)
