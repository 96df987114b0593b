/*
 * Bundles one calendar day's display flags, modifier and click handler into a composable function
 * object; invoking it renders DayCell with the captured values unchanged.
 */
package im.app.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.LocalDate

internal class DayCellContent(
    private val date: LocalDate,
    private val isSelected: Boolean,
    private val isToday: Boolean,
    private val isInMonth: Boolean,
    private val hasEvents: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DayCell(date, isSelected, isToday, isInMonth, hasEvents, modifier, onClick)
    }
}
