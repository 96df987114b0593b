/*
 * Passes every attendee's user ID to session.org.ensure; a null event does nothing.
 */
package im.app.ui.calendar

import im.app.AccountSession
import im.core.model.CalendarEvent

suspend fun ensureCalendarAttendees(event: CalendarEvent?, session: AccountSession) {
    event?.let { session.org.ensure(it.attendees.orEmpty().map { attendee -> attendee.userId }) }
}
