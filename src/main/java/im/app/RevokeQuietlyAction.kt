/*
 * Logs a saved account out of its own server via a guard-mediated revoke.
 */
package im.app

import im.data.network.StoredAccount

/** Revokes the server session of a saved account. */
internal class RevokeQuietlyAction(
    private val graph: AppGraph,
    private val account: StoredAccount,
) {
    suspend fun run() {
        // The callback builds an auth API for the supplied base URL and sends logout with that
        // token.
        graph.revokeQuietly(account, "account ${account.accountId}")
    }
}
