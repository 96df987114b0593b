/*
 * Marks the event as seen while it exists; once a seen event disappears, leaves the screen,
 * showing a toast unless already leaving.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.CalendarEvent

internal fun updateSeenAndLeave(
    event: CalendarEvent?,
    onBack: () -> Unit,
    seen: MutableState<Boolean>,
    leaving: MutableState<Boolean>,
) {
    if (event != null) seen.value = true
    else if (seen.value) {
        if (!leaving.value) Toasts.show("日程已取消或你已不在其中")
        onBack()
    }
}
