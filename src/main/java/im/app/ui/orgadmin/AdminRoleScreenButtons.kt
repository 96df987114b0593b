/*
 * Holds two variants of the role screen's save button. AdminRoleSaveButton compares the editable
 * formState with the loaded value in state and appears only when the admin is not editing their
 * own role and both values exist. AdminRoleSaveEnabledButton saves whatever Ready value formState
 * holds. Both send saveAdminRole through runner.run with onBack as the success callback, and both
 * drop depts and perms unless the role is SUB.
 */
package im.app.ui.orgadmin

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.components.TopBarButton
import im.core.model.OrgAdminRole
import im.core.presentation.AdminRoleForm

@Composable
internal fun AdminRoleSaveButton(
  self: Boolean,
  runner: AdminRunner,
  state: MutableState<Loadable<AdminRoleForm>>,
  formState: MutableState<AdminRoleForm?>,
  account: AccountSession,
  onBack: () -> Unit,
  userId: Long
) {
  // Null until state is Ready, and while it is null the button is not composed at all.
  val current = (state.value as? Loadable.Ready)?.value
      val form = formState.value
      if (!self && current != null && form != null) {
          val oldDepts = current.deptIds.toSet()
          val newDepts = form.deptIds.toSet()
          // && binds tighter than ||, so a role change always counts, while dept or perm edits
          // count only when the role is SUB. For example, MAIN to MAIN with different perms gives
          // false.
          val changed = form.role != current.role ||
              form.role == OrgAdminRole.SUB && (newDepts != oldDepts || form.perms != current.perms)
          // The label switches to the busy text and the button is disabled while runner.busy is
          // set, as well as when nothing changed.
          TopBarButton(
              label = if (runner.busy) "保存中…" else "保存",
              enabled = changed && !runner.busy,
              modifier = Modifier.padding(end = 12.dp),
          ) {
              runner.run(account, onSuccess = onBack) {
                  // Depts and perms are sent only for SUB, so any other role sends empty lists
                  // even if the form still holds old selections.
                  account.orgAdmin.api.saveAdminRole(
                      userId = userId,
                      role = form.role,
                      deptIds = if (form.role == OrgAdminRole.SUB) form.deptIds else emptyList(),
                      perms = if (form.role == OrgAdminRole.SUB) form.perms else emptyList(),
                  )
              }
          }
      }
}

@Composable
internal fun AdminRoleSaveEnabledButton(
  self: Boolean,
  runner: AdminRunner,
  state: MutableState<Loadable<AdminRoleForm>>,
  formState: State<Loadable<AdminRoleForm>>,
  account: AccountSession,
  onBack: () -> Unit,
  userId: Long
) {
  TopBarButton(
          label = if (runner.busy) "保存中…" else "保存",
          enabled = !runner.busy && formState.value !is Loadable.Loading && formState.value !is Loadable.Failed,
          modifier = Modifier.padding(end = 12.dp),
      ) {
          // Leaves the click lambda without saving if formState is not Ready.
          val value = (formState.value as? Loadable.Ready)?.value ?: return@TopBarButton
          runner.run(account, onSuccess = onBack) {
              account.orgAdmin.api.saveAdminRole(
                  userId = userId,
                  role = value.role,
                  deptIds = if (value.role == OrgAdminRole.SUB) value.deptIds else emptyList(),
                  perms = if (value.role == OrgAdminRole.SUB) value.perms else emptyList(),
              )
          }
      }
}
