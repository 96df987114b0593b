/*
 * Deletes a favorite by id and ignores whether deleteNow succeeded.
 */
package im.app.ui.favorite

import im.app.AccountSession

internal suspend fun delete(account: AccountSession, favoriteId: Long) {
    deleteNow(account, favoriteId)
}
