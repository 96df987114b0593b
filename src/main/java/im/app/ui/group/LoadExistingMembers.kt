/*
 * Only in invite mode, loads the group's members and replaces the existing set with their user
 * ids; any non-success result leaves the set unchanged.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.sync.GroupResult

suspend fun loadExistingMembers(
    mode: PickMode,
    account: AccountSession,
    groupId: Long,
    existing: MutableState<Set<Long>>,
) {
    if (mode != PickMode.INVITE) return
    val result = account.client.groups.loadMembers(groupId, 0L)
    if (result is GroupResult.Success) {
        existing.value = result.value.map { it.userId }.toSet()
    }
}
