/*
 * Binds the refresh loop to a lifecycle, so polling is cancelled below STARTED and started again
 * on return.
 */
package im.app.ui.pclogin

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import im.app.AccountSession

/**
 * Polling for the PC management screen, scoped to this screen's lifecycle:
 * runs while the host is at least STARTED and stops when it drops below.
 */
internal suspend fun pcLoginPolling(
    lifecycle: Lifecycle,
    account: AccountSession,
) {
    // This call suspends until the lifecycle is destroyed, and each restart begins with an
    // immediate refresh.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        pcLoginPollingLoop(account)
    }
}
