package im.app

/**
 * Collects the calendar's synced flow for the lifetime of the session; the shared flow never
 * completes, so this stage never returns.
 */
internal val CalendarSyncWatcher: AccountStartupStage = { session ->
    session.calendar.synced.collect { session.safely("notification refresh") { session.runNotificationStartupSyncFinal() } }
}
