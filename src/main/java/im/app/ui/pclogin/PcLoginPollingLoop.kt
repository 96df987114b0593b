/*
 * Endless refresh cycle; only cancelling the calling coroutine ends it.
 */
package im.app.ui.pclogin

import im.app.AccountSession
import kotlinx.coroutines.delay

/**
 * The refresh loop [pcLoginPolling] delegates to: refreshes the PC login
 * state every 60s until the calling coroutine is cancelled. Cancellation
 * lands inside [delay].
 */
internal suspend fun pcLoginPollingLoop(account: AccountSession) {
    while (true) {
        // Refreshing before the wait means each start fetches at once.
        account.pcLogin.refresh()
        delay(60_000)
    }
}
