/*
 * Calls the session's announcements.read and swallows every Throwable, so callers never see a
 * failure.
 */
package im.app.ui.announce

import im.app.AccountSession

/** Marks the announcement read; failures are ignored. */
suspend fun readAnnouncement(account: AccountSession, id: Long) {
    try {
        account.announcements.read(id)
    } catch (_: Throwable) {
    }
}
