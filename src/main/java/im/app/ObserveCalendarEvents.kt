/*
 * Collects all calendar rows from db into a CalendarEventsCollector for this session with code 1.
 */
package im.app

internal suspend fun AccountSession.observeCalendarEvents() {
    db.calendar.observeAll().collect(AccountSessionCollector(this, AccountSessionCollector.KIND_OBSERVE_CALENDAR))
}
