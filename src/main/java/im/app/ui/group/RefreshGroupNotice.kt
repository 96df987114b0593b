/*
 * Hands one group id to the client's deferred refresh, always passing false.
 */
package im.app.ui.group

import im.app.AccountSession

// Asks the group manager to refresh this group soon.
internal suspend fun refreshGroupNotice(account: AccountSession, groupId: Long) {
    account.client.groups.refreshSoon(groupId, false)
}
