/*
 * Decides what tapping a member row does. In transfer mode the tapped member always becomes the
 * transfer target. Otherwise, the row opens the manage sheet only when the viewer's role outranks
 * the member. Every other case opens the profile: the viewer's own row, unknown permissions, or a
 * role pair that gives no rights.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.GroupMember
import im.core.presentation.GroupPermissions

class MemberClickAction(
    private val transfer: Boolean,
    private val member: GroupMember,
    private val account: AccountSession,
    private val perm: GroupPermissions?,
    private val openProfile: (Long) -> Unit,
    private val targetState: MutableState<GroupMember?>,
    private val manageState: MutableState<GroupMember?>,
) : () -> Unit {

    override fun invoke() {
        if (!transfer) {
            // The viewer's own row always opens the profile, even with managing rights.
            if (member.userId != account.userId) {
                val perm = perm
                if (perm != null) {
                    val role = member.role
                    // With selfRole 2, a member of role 1 is managed, while one of role 2 or 3
                    // opens the profile. With selfRole 3, any member except another role 3 is
                    // managed. Any other selfRole manages nobody.
                    val canManage = when (perm.selfRole) {
                        2 -> role < 2
                        3 -> role != 3
                        else -> false
                    }
                    if (canManage) {
                        manageState.value = member
                    } else {
                        openProfile(member.userId)
                    }
                } else {
                    openProfile(member.userId)
                }
            } else {
                openProfile(member.userId)
            }
        } else {
            // The self check does not apply here, so the viewer's own row can also become the
            // target.
            targetState.value = member
        }
    }

}
