/*
 * Wraps a member enable or disable request as a no-argument callback for UI use; invoking it
 * passes the captured session, ids, member, user and state to toggleMember through the
 * AdminRunner.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.core.model.OrgAdminMember
import im.core.model.User

// classId 0 marks the member as having left, any other value restores them.
internal class MemberAdminToggleAction(
    private val runner: AdminRunner,
    private val session: AccountSession,
    private val userId: Long,
    private val member: OrgAdminMember,
    private val user: User,
    private val state: MutableState<Loadable<OrgAdminMember>>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // The lambda can call the suspending toggleMember only because runner.run accepts a
            // suspend block, since invoke itself is not suspend.
            0 -> runner.run { toggleMember(session, userId, member, user, state, disable = true) }
            else -> runner.run { toggleMember(session, userId, member, user, state, disable = false) }
        }
    }
}
