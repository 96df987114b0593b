/*
 * Refreshes the account's announcements, discarding any Throwable so callers never see a failure.
 */
package im.app.ui.announce

import im.app.AccountSession

internal suspend fun refreshAnnouncements(account: AccountSession) {
    try {
        account.announcements.refresh()
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        throw e
    } catch (_: Throwable) {
        // best-effort
    }
}
