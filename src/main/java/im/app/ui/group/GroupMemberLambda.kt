/*
 * A click handler that clears the error message and then runs a group member action on the
 * captured member. useStart picks the runner and the action. On true, runGroupMembersAction runs
 * kind 0 and then onDone while done[0] holds. On false,
 * runGroupMembersActionDefault runs kind 4. Both runners receive pendingState and resultState.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.GroupMember

class GroupMemberLambda(
    private val useStart: Boolean,
    private val errorState: MutableState<String?>,
    private val done: BooleanArray,
    private val onDone: () -> Unit,
    private val session: AccountSession,
    private val groupId: Long,
    private val member: GroupMember,
    private val pendingState: MutableState<GroupMember?>,
    private val resultState: MutableState<GroupMember?>,
) : () -> Unit {

    override fun invoke() {
        // Cleared before the action starts, so an error from an earlier attempt does not stay on
        // screen while this one runs.
        errorState.value = null
        val account = session
        val groupId = groupId
        val member = member
        val kind = useStart
        // The local named errorState holds resultState and is what both runners get. The
        // constructor's errorState is only cleared above.
        val errorState = resultState
        val pendingState = pendingState
        if (kind) {
            runGroupMembersAction(
                account,
                pendingState,
                errorState,
                { if (done[0]) onDone() },
            ) { groupMemberAction(account, groupId, member, 0) }
        } else {
            // Kind 4 falls into groupMemberAction's else branch, which is a GroupManagerTransfer
            // whose last argument is 1.
            runGroupMembersActionDefault(
                account,
                groupId,
                pendingState,
                errorState,
            ) { groupMemberAction(account, groupId, member, 4) }
        }
    }

}
