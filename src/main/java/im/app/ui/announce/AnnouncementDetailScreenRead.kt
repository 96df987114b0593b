/*
 * Calls the session's announcements.read and swallows every Throwable except cancellation, so callers never see a
 * failure.
 */
package im.app.ui.announce

import im.app.AccountSession
import kotlin.coroutines.cancellation.CancellationException

/** Marks the announcement read; failures are ignored. */
suspend fun readAnnouncement(account: AccountSession, id: Long) {
    try {
        account.announcements.read(id)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
    }
}
