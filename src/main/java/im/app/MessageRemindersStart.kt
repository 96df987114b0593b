/*
 * Startup stage that loads the stored message reminders and hands them to the reminder scheduler.
 * The whole load sits inside a single guarded block.
 */
package im.app

/**
 * Schedules the account's stored message reminders, guarded by [AccountSession.safely] under the
 * "message reminders" label.
 */
internal val MessageRemindersStart: AccountStartupStage = { session ->
    session.safely("message reminders") {
        session.messageReminders.loadAndSchedule()
    }
}
