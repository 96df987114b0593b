/*
 * Loads one admin's role settings into state and also seeds formState with the same form, so an
 * editable copy starts from the loaded values.
 */
package im.app.ui.orgadmin

import im.app.FriendRepositoryAcceptLambda
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.OrgAdminRole
import im.core.presentation.AdminRoleForm

internal suspend fun loadAdminRole(
  state: MutableState<Loadable<AdminRoleForm>>,
  account: AccountSession,
  userId: Long,
  formState: MutableState<AdminRoleForm?>
) {
        loadInto(state.value, { state.value = it }) {
        // Awaited before api is read, so the calls below run only after it returns.
        account.orgAdmin.ensure()
        // The role, its departments and permissions come from the admin list; formState is filled
        // with the same form while it is still empty.
        FriendRepositoryAcceptLambda(3, userId, formState, account).invoke() as AdminRoleForm
    }
}
