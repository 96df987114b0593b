/*
 * Captures an account session, event id, epoch day, booking flag, optional prefill, staged-place
 * flow and five callbacks, then renders CalendarEditScreen with them when invoked during
 * composition. Values pass through unchanged, so the argument order must match
 * CalendarEditScreen's parameters.
 */
package im.app.ui.calendar

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.core.presentation.CalendarPrefill
import kotlinx.coroutines.flow.StateFlow

internal class CalendarEditScreenLambda3(
    private val session: AccountSession,
    private val eventId: Long,
    private val epochDay: Long,
    private val booking: Boolean,
    private val prefill: CalendarPrefill?,
    private val flow: StateFlow<List<String>?>,
    private val onPickPlace: () -> Unit,
    private val onClearPlace: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onSaved: (Long) -> Unit,
    private val onGone: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    CalendarEditScreen(session, eventId, epochDay, booking, prefill, flow, onPickPlace,
        onClearPlace, onDismiss, onSaved, onGone)
  }
}
