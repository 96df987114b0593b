/*
 * Draws the choice rows of the admin role form: classId 0 lists the three roles as single choices,
 * and any other id lists every permission in OrgAdminMe.PERMS as toggles. Each row reports an edit
 * by passing a copied form to onChange and never changes form itself, so the caller owns the
 * state.
 */
package im.app.ui.orgadmin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import im.core.model.OrgAdminMe
import im.core.model.OrgAdminRole
import im.core.presentation.AdminRoleForm
import im.core.presentation.OrgManageTexts

internal class AdminRoleBodyContent(
  private val classId: Int,
  private val form: AdminRoleForm,
  private val enabled: Boolean,
  private val onChange: (AdminRoleForm) -> Unit
) {
  @Composable
  operator fun ColumnScope.invoke() {
        when (classId) {
            // The fourth argument is true for every row but the last: here MAIN and SUB pass true
            // and NONE passes false. Permission rows follow the same rule through lastIndex.
            0 -> listOf(OrgAdminRole.MAIN, OrgAdminRole.SUB, OrgAdminRole.NONE).forEachIndexed { index, role ->
                ChoiceRow(
                    OrgManageTexts.roleLabel(role),
                    form.role == role,
                    enabled,
                    index < 2,
                    { onChange(form.copy(role = role)) },
                )
            }
            else -> OrgAdminMe.PERMS.forEachIndexed { index, perm ->
                ChoiceRow(
                    OrgManageTexts.permLabel(perm),
                    perm in form.perms,
                    enabled,
                    index < OrgAdminMe.PERMS.lastIndex,
                    {
                        // Toggle the permission on or off
                        val perms = if (perm in form.perms) form.perms - perm else form.perms + perm
                        // Only perms is replaced, so role and deptIds carry over.
                        onChange(form.copy(perms = perms))
                    },
                )
            }
        }
  }
}
