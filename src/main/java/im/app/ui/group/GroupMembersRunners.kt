/*
 * Runners of the member list's click handlers: each closes the confirm and manage states, runs the
 * member call on the session scope, and shows the failure or goes on with onSuccess.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.GroupMember
import im.core.sync.GroupResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun runGroupMembersAction(
    session: AccountSession,
    targetState: MutableState<GroupMember?>,
    manageState: MutableState<GroupMember?>,
    onSuccess: suspend () -> Unit,
    action: suspend () -> Any?,
) {
    manageState.value = null
    targetState.value = null
    session.scope.launch(Dispatchers.Main.immediate) {
        when (val r = action()) {
            is GroupResult.Failed -> Toasts.show(groupError(r, false))
            else -> onSuccess()
        }
    }
}

/** The same, reloading the group's members on success. */
internal fun runGroupMembersActionDefault(
    session: AccountSession,
    groupId: Long,
    targetState: MutableState<GroupMember?>,
    manageState: MutableState<GroupMember?>,
    action: suspend () -> Any?,
) = runGroupMembersAction(session, targetState, manageState, { session.client.groups.loadMembers(groupId, 0L) }, action)
