/*
 * Maps kind to one request object, passes it to groups.call and returns the result untyped.
 */
package im.app.ui.group

import im.app.AccountSession
import im.core.model.GroupMember
import im.core.sync.removeMember
import im.core.sync.setAdmin
import im.core.sync.transfer

/** Runs one member management action on the group, selected by [kind], and returns its result. */
suspend fun groupMemberAction(
    session: AccountSession,
    groupId: Long,
    member: GroupMember,
    kind: Int,
): Any? {
    val groups = session.client.groups
    return when (kind) {
        // Kind 0 transfers ownership, and any kind outside 0 to 3 removes the member; both are in
        // GroupManagerTransfer.kt.
        0 -> groups.call { transfer(groups, groupId, member.userId) }
        // Kinds 1 and 2 differ only in the Boolean passed to setAdmin, false here and true for
        // kind 2.
        1 -> groups.call { setAdmin(groups, groupId, member.userId, false) }
        2 -> groups.call { setAdmin(groups, groupId, member.userId, true) }
        3 -> groups.muteMember(groupId, member.userId, 0L)
        else -> groups.call { removeMember(groups, groupId, member.userId) }
    }
}
