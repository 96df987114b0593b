/*
 * Click handler object that passes its stored date to onSelect each time it is invoked.
 */
package im.app.ui.calendar

import java.time.LocalDate

internal class DateSelectAction(
    private val onSelect: (LocalDate) -> Unit,
    private val date: LocalDate,
) : () -> Unit {
    override fun invoke() = onSelect(date)
}
