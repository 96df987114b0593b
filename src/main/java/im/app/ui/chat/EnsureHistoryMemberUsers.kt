/*
 * Asks the session's org to ensure users for every current member id and discards any exception.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.GroupMember
import kotlin.coroutines.cancellation.CancellationException

suspend fun ensureHistoryMemberUsers(members: MutableState<List<GroupMember>>, session: AccountSession) {
    runCatching {
        session.org.ensure(members.value.map { it.userId })
    }.onFailure { if (it is CancellationException) throw it }
}
