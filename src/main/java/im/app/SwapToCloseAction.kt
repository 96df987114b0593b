/*
 * Closes an old account session, then waits a limited time for its final meeting-abandon work.
 */
package im.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/** Waits up to [timeoutMs] for the job, then cancels it if it still runs. */
private suspend fun Job.joinOrCancel(timeoutMs: Long) {
    if (withTimeoutOrNull(timeoutMs) { join() } == null) cancel()
}

/**
 * Upper bound on waiting for the OLD session's last meeting-abandon teardown
 * after [AccountSession.close].
 */
private const val ABANDON_WRITE_BUDGET_MS = 3000L

internal class SwapToCloseAction(
    private val old: AccountSession,
) {
    suspend fun run() {
        // Close comes first; afterwards only an existing abandon job is awaited, capped by the
        // budget above.
        old.close()
        // Wait a bounded time for the OLD session's last meeting abandon to finish.
        old.meetings.lastAbandon?.joinOrCancel(ABANDON_WRITE_BUDGET_MS)
    }
}
