/*
 * Revokes a stored account through UrlGuard and passes the values its callback receives on to
 * update.
 */
package im.app

import im.data.network.StoredAccount

internal suspend fun OtherAccounts.removeDone(stored: StoredAccount) {
    remove(stored.accountId)
}
