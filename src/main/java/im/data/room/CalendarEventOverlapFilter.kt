/*
 * Keeps a calendar event only when it overlaps the open window between lower and upper, ends after
 * minEnd, and myRsvp is not 2.
 */
package im.data.room

import im.core.model.CalendarEvent

internal class CalendarEventOverlapFilter(
  private val lower: Long,
  private val upper: Long,
  private val minEnd: Long,
) : (CalendarEvent) -> Boolean {
  override fun invoke(e: CalendarEvent): Boolean {
    val end = e.endAt
    if (e.myRsvp == 2) return false
    // For example, with lower 100 and upper 200, an event from 150 to 250 passes, while one ending
    // at 100 or starting at 200 fails.
    if (end <= lower) return false
    if (e.startAt >= upper) return false
    if (end <= minEnd) return false
    return true
  }
}
