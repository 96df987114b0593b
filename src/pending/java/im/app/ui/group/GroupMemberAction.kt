/*
 * Maps kind to one request object, passes it to groups.call and returns the result untyped.
 */
package im.app.ui.group

import im.app.AccountSession
import im.core.model.GroupMember
import im.core.sync.GroupManagerMuteMember
import im.core.sync.GroupManagerSetAdmin
import im.core.sync.GroupManagerTransfer

/** Runs one member management action on the group, selected by [kind], and returns its result. */
suspend fun groupMemberAction(
    session: AccountSession,
    groupId: Long,
    member: GroupMember,
    kind: Int,
): Any? {
    val groups = session.client.groups
    return when (kind) {
        // Kind 0 and any kind outside 0 to 3 both build GroupManagerTransfer. They differ only in
        // the last argument, 0 here and 1 in the else branch.
        0 -> groups.call(GroupManagerTransfer(groups, groupId, member.userId, null, 0))
        // Kinds 1 and 2 differ only in the Boolean passed to GroupManagerSetAdmin, false here and
        // true for kind 2.
        1 -> groups.call(GroupManagerSetAdmin(groups, groupId, member.userId, false, null))
        2 -> groups.call(GroupManagerSetAdmin(groups, groupId, member.userId, true, null))
        3 -> groups.call(GroupManagerMuteMember(groups, groupId, member.userId, 0L, null, 0))
        else -> groups.call(GroupManagerTransfer(groups, groupId, member.userId, null, 1))
    }
}
