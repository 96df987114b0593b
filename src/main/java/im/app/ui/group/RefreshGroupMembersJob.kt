/*
 * Runs two calls in order for one group id, refreshSoon and then loadMembers, so the info refresh
 * is asked for before members load.
 */
package im.app.ui.group

import im.app.AccountSession
import kotlinx.coroutines.CoroutineScope

/** 刷新群资料 + 成员。 */
internal class RefreshGroupMembersJob(
    private val account: AccountSession,
    private val groupId: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        account.client.groups.refreshSoon(groupId, false)
        // Both calls suspend in sequence, and any exception from either one reaches the caller.
        account.client.groups.loadMembers(groupId, 600_000L)
    }
}
