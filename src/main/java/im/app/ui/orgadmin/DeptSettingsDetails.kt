/*
 * Adds three rows to a department settings column: name, parent department and leaders. Taps only
 * set sheet or pick, which the caller watches to open an editor or picker.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.State
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.MenuRow
import im.core.model.Department
import im.core.model.OrgAdminDept
import im.core.model.User
import im.core.presentation.OrgIndex
import im.core.presentation.OrgManageScope

@Composable
internal fun ColumnScope.DeptSettingsDetails(
  dept: Department,
  index: OrgIndex,
  scope: OrgManageScope,
  deptId: Long,
  runner: AdminRunner,
  state: MutableState<Loadable<OrgAdminDept>>,
  account: AccountSession,
  orgDept: OrgAdminDept,
  users: State<Map<Long, User>>,
  sheet: MutableState<OrgDeptSheet>,
  pick: MutableState<OrgPickFlow?>
) {
  MenuRow(
          null,
          "部门名称",
          dept.name,
          true,
      ) { sheet.value = OrgDeptSheet.EditName }
      // Parent id 0 marks a top-level department, and an empty path from index gets the same
      // top-level label.
      val parentName = if (dept.parentId == 0L) "顶级部门" else index.pathName(dept.parentId).ifEmpty { "顶级部门" }
      // The move picker opens only when the scope covers the current parent, and otherwise
      // the tap does nothing.
      MenuRow(
          null,
          "上级部门",
          parentName,
          true,
      ) { if (scope.isMain || scope.inScope(dept.parentId)) pick.value = OrgPickFlow.MoveDept(deptId) }
      // Leader ids missing from users are dropped, and if none resolve the row shows the unset
      // label.
      val leaderNames = orgDept.leaderIds.mapNotNull { users.value[it]?.name }
      MenuRow(
          null,
          "负责人",
          leaderNames.joinToString("、").ifEmpty { "未设置" },
          false,
      ) { pick.value = OrgPickFlow.Leaders(deptId) }
}
