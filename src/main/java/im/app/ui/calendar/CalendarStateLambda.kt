/*
 * Writes a picked value into a shared long state, converting by kind: LocalDate values are stored
 * as epoch days and longs are stored as they are.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableLongState
import java.time.LocalDate

private class CalendarStateLambda(
    private val state: MutableLongState,
    private val kind: Int,
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (kind) {
            0 -> state.longValue = (value as LocalDate).toEpochDay()
            1 -> {
                // A value of the wrong type makes the cast throw.
                val picked = value as Long
                // Picking the current value again clears it.
                state.longValue = if (state.longValue == picked) 0L else picked
            }
            2 -> state.longValue = (value as LocalDate).toEpochDay()
            else -> state.longValue = value as Long
        }
    }
}
