/*
 * Loads one admin's role settings into state and also seeds formState with the same form, so an
 * editable copy starts from the loaded values.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.theme.Im
import im.core.model.OrgAdminRole
import im.core.presentation.AdminRoleForm

internal suspend fun loadAdminRole(
  state: MutableState<Loadable<AdminRoleForm>>,
  account: AccountSession,
  userId: Long,
  formState: MutableState<AdminRoleForm?>
) {
        Im.loadInto(state.value, { state.value = it }) {
        // Awaited before api is read, so the calls below run only after it returns.
        account.orgAdmin.ensure()
        val api = account.orgAdmin.api
        val detail = api.adminDetail(userId)
        // Sub-department ids are fetched only for SUB admins, and every other role gets an empty
        // list.
        val deptIds = if (detail.role == OrgAdminRole.SUB) api.orgAdminSubDepts(userId) else emptyList()
        AdminRoleForm(role = detail.role, deptIds = deptIds, perms = detail.perms).also { formState.value = it }
    }
}
