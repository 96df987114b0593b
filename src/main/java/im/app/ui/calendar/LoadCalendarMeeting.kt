/*
 * Loads the meeting linked to a calendar event into a Compose state, clearing it when the event
 * has none and reacting to server error codes.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.ApiException
import im.core.protocol.ServerMeeting
import java.util.concurrent.CancellationException

internal suspend fun loadCalendarMeeting(
    hasMeeting: Boolean,
    session: AccountSession,
    eventId: Long,
    liveMeeting: MutableState<ServerMeeting?>,
) {
    // No request is made without a meeting, and any previously loaded meeting is cleared.
    if (!hasMeeting) {
        liveMeeting.value = null
        return
    }
    try {
        liveMeeting.value = session.meetingApi.eventMeeting(eventId).meeting
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being swallowed by the
        // generic catch below.
        throw e
    } catch (e: ApiException) {
        // 10000: the event is gone on the server; 10003: drop the meeting and resync
        when (e.code) {
            10000 -> session.calendar.onNotFound(eventId)
            10003 -> { liveMeeting.value = null; session.calendar.requestSync() }
        }
    } catch (e: Exception) {
        // Other failures keep the current meeting state
    }
}
