/*
 * Captures one day's date, events, viewer id, selected id and open callback as a composable
 * function object; invoking it renders DayList with exactly those values.
 */
package im.app.ui.calendar

import androidx.compose.runtime.Composable
import im.core.model.CalendarEvent
import java.time.LocalDate

internal class DayListContent(
    private val date: LocalDate,
    private val events: List<CalendarEvent>,
    private val selfId: Long,
    private val selectedId: Long,
    private val openEvent: (Long?) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DayList(date, events, selfId, selectedId, openEvent)
    }
}
