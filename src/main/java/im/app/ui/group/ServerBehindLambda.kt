/*
 * A click handler that runs one fixed member action through runGroupMembersActionDefault. The
 * action mutes the member for one day from the captured time (userId holds that time).
 * targetState and manageState go along unchanged, so the runner works on the same shared dialog
 * state.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.GroupMember

class ServerBehindLambda(
    private val session: AccountSession,
    private val groupId: Long,
    private val member: GroupMember,
    private val userId: Long,
    private val targetState: MutableState<GroupMember?>,
    private val manageState: MutableState<GroupMember?>,
) : () -> Unit {

    override fun invoke() {
        runGroupMembersActionDefault(
            session,
            groupId,
            targetState,
            manageState,
        ) { session.client.groups.muteMember(groupId, member.userId, userId + 24 * 3600_000L) }
    }
}
