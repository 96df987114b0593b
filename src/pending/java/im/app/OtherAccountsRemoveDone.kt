/*
 * Revokes a stored account through UrlGuard and passes the values its callback receives on to
 * update.
 */
package im.app

import im.core.jsapi.UrlGuard
import im.data.network.StoredAccount

suspend fun OtherAccounts.removeDone(stored: StoredAccount) {
    UrlGuard.revokeSavedAccount(stored) { update(it) }
}
