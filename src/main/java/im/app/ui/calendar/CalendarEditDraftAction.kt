/*
 * Applies one field edit from the calendar edit form to the view model, choosing the field by
 * kind. Each instance builds the new draft from the draft captured at construction, so it should
 * be created against the current draft. The all-day branch also reshapes the time range and resets
 * the reminders to suit the new mode.
 */
package im.app.ui.calendar

import im.core.presentation.CalendarDraft
import im.core.presentation.CalendarTime
import im.core.presentation.GroupQr

// Applies one edit of the given kind to the draft: 0 title, 1 all-day toggle,
// 2 the trailing draft flag, anything else the description.
internal class CalendarEditDraftAction(
    private val model: CalendarEditViewModel,
    private val draft: CalendarDraft,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> model.draft = draft.copy(title = GroupQr.clean(value as String, 50, true))
            1 -> {
                val allDay = value as Boolean
                val now = System.currentTimeMillis()
                // Sending the current all-day value again keeps the same draft object.
                model.draft = if (allDay != draft.allDay) {
                    if (allDay) {
                        val startDate = CalendarTime.dateOf(draft.startAt)
                        // endAt is exclusive, so one millisecond is taken off and a timed event
                        // ending exactly at midnight stays on the previous day; maxOf keeps the
                        // range at least one day long.
                        val endDate = CalendarTime.dateOf(draft.endAt - 1)
                        val endExclusiveDate = maxOf(startDate, endDate).plusDays(1)
                        draft.copy(
                            allDay = true,
                            startAt = CalendarTime.dayStart(startDate),
                            endAt = CalendarTime.dayStart(endExclusiveDate),
                            reminders = listOf(-540),
                        )
                    } else {
                        val startDate = CalendarTime.dateOf(draft.startAt)
                        // Next full half hour after now.
                        val nextHalfHour = (now / 1_800_000L + 1) * 1_800_000L
                        // If the start date is today, the event starts at the next half hour, for
                        // example 14:10 gives 14:30 to 15:30; on any other day that clock time is
                        // kept on the draft's start date.
                        val startAt = if (startDate == CalendarTime.dateOf(now)) {
                            nextHalfHour
                        } else {
                            CalendarTime.at(startDate, CalendarTime.timeOf(nextHalfHour))
                        }
                        draft.copy(
                            allDay = false,
                            startAt = startAt,
                            endAt = startAt + 60 * 60_000L,
                            reminders = listOf(15),
                        )
                    }
                } else draft
            }
            2 -> model.draft = draft.copy(isPrivate = value as Boolean)
            else -> model.draft = draft.copy(notes = GroupQr.clean(value as String, 1000, false))
        }
    }
}
