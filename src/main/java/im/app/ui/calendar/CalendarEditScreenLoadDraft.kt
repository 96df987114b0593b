/*
 * Fills the edit model's draft once, choosing one source in order. A prefill gives a new event
 * dated today. Without a prefill, a non-booking call gives a new event on epochDay, and a booking
 * gives a meeting titled from the user's name. A positive eventId loads the stored event instead.
 * An epochDay of 0 is no day given: the new event is dated today.
 * In every case original and draft receive the same value.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.CalendarAttendee
import im.core.model.User
import im.core.presentation.CalendarDraft
import im.core.presentation.CalendarPrefill
import im.core.presentation.CalendarTime
import im.core.presentation.GroupQr
import java.time.LocalDate

internal suspend fun loadCalendarEditDraft(
    model: CalendarEditViewModel,
    eventId: Long,
    account: AccountSession,
    onGone: () -> Unit,
    prefill: CalendarPrefill?,
    booking: Boolean,
    epochDay: Long,
    users: MutableState<Map<Long, User>>,
) {
  // An existing draft is never overwritten, so repeat calls keep the user's edits.
  if (model.draft != null) return
  val db = account.db
  if (eventId <= 0L) {
    val prefilled = prefill?.let { copy ->
      val now = System.currentTimeMillis()
      // The new draft uses the current time and date, then takes the prefill's title, location and
      // notes.
      GroupQr.new(CalendarTime.dateOf(now), now).copy(
          title = copy.title,
          location = copy.location,
          notes = copy.notes)
    }
    if (prefilled != null) {
      model.original = prefilled
      model.draft = prefilled
      return
    }
    if (!booking) {
      val now = System.currentTimeMillis()
      val type = GroupQr.new(if (epochDay == 0L) CalendarTime.dateOf(now) else LocalDate.ofEpochDay(epochDay), now)
      model.original = type
      model.draft = type
      return
    }
    val me = account.userId
    // The cached users map is tried first, then the org database, and a missing name becomes
    // empty.
    val myName = users.value[me]?.name ?: db.org.user(me)?.name.orEmpty()
    val traceId = System.currentTimeMillis()
    val title =
        if (myName.isBlank()) ""
        else {
          var shown = myName.trim()
          // Long names are cut to 24 code points plus an ellipsis.
          if (shown.codePointCount(0, shown.length) > 25) {
            // offsetByCodePoints keeps surrogate pairs whole. A 30-code-point name becomes its
            // first 24 plus "…", and a 25-code-point name is kept whole.
            shown = shown.substring(0, shown.offsetByCodePoints(0, 24)) + "…"
          }
          // The suffix is added before GroupQr.clean with 50, so the whole title is subject to
          // that call.
          GroupQr.clean(shown + "的会议", 50, true)
        }
    val type =
        GroupQr.new(CalendarTime.dateOf(traceId), traceId).copy(title = title, meeting = true)
    model.original = type
    model.draft = type
    return
  }
  val it = db.calendar.get(eventId)
  // A missing event shows a toast, calls onGone and leaves the draft null.
  if (it == null) {
    Toasts.show("日程已取消或你已不在其中")
    onGone()
    return
  }
  val type =
      CalendarDraft(
          title = it.title,
          allDay = it.allDay,
          startAt = it.startAt,
          endAt = it.endAt,
          location = it.location,
          notes = it.notes,
          reminders = it.reminders,
          attendeeIds = it.attendees.orEmpty().map { a -> a.userId }.filterNot { id -> id == it.organizerId },
          meeting = it.meeting)
  model.original = type
  model.draft = type
  return
}
