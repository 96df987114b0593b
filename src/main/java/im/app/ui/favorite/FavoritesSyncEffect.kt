/*
 * Asks the account's favorites store for a sync from a plain, non-suspending call.
 */
package im.app.ui.favorite

import im.app.AccountSession

internal fun requestFavoritesSync(account: AccountSession) {
    account.favorites.requestSync()
}
