/*
 * Posts a disable or enable request for a user, then updates the member state locally from the
 * passed values instead of refetching, and shows a toast.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.OrgAdminMember
import im.core.model.User

import kotlinx.serialization.json.JsonElement

internal suspend fun toggleMember(
    account: AccountSession,
    userId: Long,
    member: OrgAdminMember,
    user: User,
    state: MutableState<Loadable<OrgAdminMember>>,
    disable: Boolean,
) {
    // If the post throws, the exception escapes before the state update and the toast, leaving
    // both untouched.
    account.orgAdmin.api.http.post(
        "/org-admin/users/$userId${if (disable) "/disable" else "/enable"}",
        null,
        JsonElement.serializer(),
        true,
    )
    // status becomes 2 when disabling and 1 when enabling. The rest of member and user is
    // copied from the arguments, not from the response.
    val updated = member.member.copy(user = user.copy(status = if (disable) 2 else 1))
    state.value = Loadable.Ready(OrgAdminMember(updated, member.manageable, member.admin))
    Toasts.show(if (disable) "已办理离职" else "已恢复在职")
}
