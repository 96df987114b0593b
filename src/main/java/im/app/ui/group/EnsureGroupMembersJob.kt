/*
 * Reads the current member list once, maps it to user ids, and asks the account's org to ensure
 * them; any thrown failure is swallowed.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.GroupMember
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

/** 为成员列表 ensure 资料，失败时忽略。 */
internal class EnsureGroupMembersJob(
    private val members: MutableState<List<GroupMember>>,
    private val account: AccountSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Later changes to the member list are not seen by this call, and the result of ensure is
        // discarded.
        runCatching { account.org.ensure(members.value.map { it.userId }) }
            .onFailure { if (it is CancellationException) throw it }
    }
}
