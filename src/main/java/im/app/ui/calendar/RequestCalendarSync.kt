/*
 * Asks the account's calendar to sync and suspends until requestSync returns.
 */
package im.app.ui.calendar

import im.app.AccountSession

internal suspend fun requestCalendarSync(account: AccountSession) {
    account.calendar.requestSync()
}
