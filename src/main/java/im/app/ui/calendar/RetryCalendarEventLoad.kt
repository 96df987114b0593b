/*
 * Calls loadCalendarEvent with the same arguments, skipping the preconditions that
 * loadCalendarEventIfMissing checks.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.app.AccountSession

internal suspend fun retryCalendarEventLoad(
    session: AccountSession,
    eventId: Long,
    onBack: () -> Unit,
    fetchFailed: MutableState<Boolean?>,
    fetched: MutableState<Boolean?>,
) {
    loadCalendarEvent(session, eventId, onBack, fetchFailed, fetched)
}
