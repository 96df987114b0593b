/*
 * Tears down migration state: it closes the channel and the host's server, cancels pending host
 * work, clears the fields, and later resets the account's migrating flag.
 */
package im.app.migrate

import im.app.AccountSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun MigrateController.closeMigration(account: AccountSession?) {
    channel?.close(null)
    channel = null
    host?.let { h ->
        // Stop accepting connections, then cancel the pending accept and the result.
        runCatching { h.server.close() }
        h.acceptJob?.cancel()
        h.result.cancel()
    }
    host = null
    confirmation = null
    if (account != null) {
        // Clear the migrating flag after a short delay, unless a migration is busy again by then.
        graph.appScope.launch {
            delay(2_000)
            // busy is read after the delay, so a migration started within two seconds keeps the
            // flag set.
            if (!busy) account.migrating.value = false
        }
    }
}
