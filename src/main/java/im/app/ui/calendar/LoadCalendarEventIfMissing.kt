/*
 * Fetches the single event only when the full list has loaded, the event is absent from it, it was
 * never seen, and no fetch result exists yet.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.CalendarEvent

internal suspend fun loadCalendarEventIfMissing(
    event: CalendarEvent?,
    all: MutableState<List<CalendarEvent>?>,
    seen: MutableState<Boolean>,
    fetched: MutableState<Boolean?>,
    session: AccountSession,
    eventId: Long,
    onBack: () -> Unit,
    fetchFailed: MutableState<Boolean?>,
) {
    if (all.value != null && event == null && !seen.value && fetched.value == null) {
        loadCalendarEvent(session, eventId, onBack, fetchFailed, fetched)
    }
}
