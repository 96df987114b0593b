/*
 * Asks the account calendar to sync and returns when requestSync returns.
 */
package im.app.ui.meeting

import im.app.AccountSession

class MeetingsCalendarSyncAction(private val account: AccountSession) {
    suspend fun run() { account.calendar.requestSync() }
}
