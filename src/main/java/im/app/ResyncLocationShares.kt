/*
 * Verifies the viewed share first, then starts one resync for each board conversation.
 */
package im.app

import kotlinx.coroutines.launch

/**
 * Re-verifies the viewed share, if any, and relaunches the resync for every
 * conversation on the board.
 */
private suspend fun AccountSession.resyncLocationShares() {
    if (locationShares._active.value != null) locationShares.verify()
    for (cid in locationShares._board.value.keys) {
        // These are launched, not awaited, so this function returns before any resync completes.
        locationShares.scope.launch { locationShares.refresh(cid) }
    }
}
