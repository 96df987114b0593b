package im.app

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs the irreversible close cleanup as one non-cancellable unit. */
internal suspend fun AccountSession.closeJobNonCancellable() {
    // Cleanup must finish even if the caller is cancelled.
    withContext(NonCancellable) { cleanupOnClose() }
}
