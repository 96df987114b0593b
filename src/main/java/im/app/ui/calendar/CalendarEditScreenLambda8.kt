/*
 * Applies a time chosen in the picker, either moving the whole event or setting only its end.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.presentation.CalendarDraft
import im.core.presentation.CalendarTime

internal class CalendarEditScreenLambda8(
    private val shift: Boolean,
    private val model: CalendarEditViewModel,
    private val draft: CalendarDraft,
    private val pickerState: MutableState<TimePicker?>,
) : Function1<Long, Unit> {
  public override operator fun invoke(picked: Long) {
    // The picker is cleared before any branch runs, so it closes even when the pick is rejected.
    pickerState.value = null
    val shiftApplied = picked
    // In shift mode the duration is kept, so 10:00–11:00 with a pick of 14:00 becomes 14:00–15:00.
    if (shift) {
      val duration = draft.endAt - draft.startAt
      model.draft = draft.copy(startAt = shiftApplied, endAt = shiftApplied + duration)
      return
    }
    var normalized = shiftApplied
    if (draft.allDay) {
      // An all-day end is stored as the start of the next day, so picking day D gives
      // dayStart(D+1).
      val endExclusive = CalendarTime.dateOf(shiftApplied).plusDays(1)
      normalized = CalendarTime.dayStart(endExclusive)
    }
    // A pick is rejected, with a toast, when the end would not come after the start.
    if (normalized <= draft.startAt) {
      Toasts.show("结束时间要晚于开始时间")
      return
    }
    val endChosen = if (draft.allDay) {
      val inclusive = CalendarTime.dateOf(shiftApplied)
      val plusDays = inclusive.plusDays(1)
      CalendarTime.dayStart(plusDays)
    } else {
      shiftApplied
    }
    model.draft = if (endChosen > draft.startAt) draft.copy(endAt = endChosen) else draft
  }
}
