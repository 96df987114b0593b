/*
 * Calls ensure on the account's org with a tenant link's member ids; a null link does nothing and
 * any failure is swallowed.
 */
package im.app.ui.contacts

import im.app.AccountSession
import im.core.model.TenantLink
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CoroutineScope.ensureTenantLinkMembers(link: TenantLink?, account: AccountSession) {
  val memberIds = link?.memberIds ?: return
  runCatching { account.org.ensure(memberIds) }.onFailure { if (it is CancellationException) throw it }
}
