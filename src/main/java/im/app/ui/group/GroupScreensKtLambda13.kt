/*
 * Runs one of three member actions, chosen by classId. Each branch builds the same action type
 * over session, groupId and member; only its last argument differs. The action then goes, together
 * with the busy and error states, to CloseableKt.`GroupMembersScreen$run$120$default`.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.GroupMember
import im.core.sync.GroupResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GroupScreensKtLambda13(
    private val session: AccountSession,
    private val groupId: Long,
    private val member: GroupMember,
    private val busy: MutableState<Any?>,
    private val error: MutableState<Any?>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                // classId 0 passes 1 as the action's last argument.
                run { groupMemberAction(session, groupId, member, 1) }
            }
            1 -> {
                run { groupMemberAction(session, groupId, member, 2) }
            }
            else -> {
                // Any classId other than 0 or 1 ends up here, so classId 5, for example, behaves
                // like 2 and passes 3.
                run { groupMemberAction(session, groupId, member, 3) }
            }
        }
    }

    // Marks busy, runs the member call, reloads the members on success or keeps the error text.
    @Suppress("UNCHECKED_CAST")
    private fun run(action: suspend () -> Any?) {
        val busyState = busy as MutableState<Boolean>
        busyState.value = true
        session.scope.launch(Dispatchers.Main.immediate) {
            try {
                when (val r = action()) {
                    is GroupResult.Failed -> error.value = groupError(r, false)
                    else -> session.client.groups.loadMembers(groupId, 0L)
                }
            } finally {
                busyState.value = false
            }
        }
    }
}
