/*
 * Suspends until account.org.ensure(organizers) completes or throws.
 */
package im.app.ui.meeting

import im.app.AccountSession
import java.util.concurrent.CancellationException

/**
 * Makes sure the organizers are known to the org repository; errors other than
 * cancellation are ignored.
 */
class MeetingsOrganizerEnsureAction(
    private val account: AccountSession,
    private val organizers: List<Long>,
) {
    suspend fun run() {
        try {
            account.org.ensure(organizers)
        } catch (e: CancellationException) {
            // Cancellation must still propagate so the coroutine stops. Only other exceptions are
            // swallowed.
            throw e
        } catch (_: Exception) {
            // ignored
        }
    }
}
