/*
 * Refreshes the account's tenant links, ignoring any failure the refresh throws.
 */
package im.app.ui.contacts

import im.app.AccountSession
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshAccountTenantLinks(account: AccountSession) {
  runCatching { account.friends.refreshTenantLinks() }
}
