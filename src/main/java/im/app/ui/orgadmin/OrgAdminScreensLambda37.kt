/*
 * Serves as a (Long) -> Unit callback that takes a picked department id and builds a patch making
 * it the parent of deptId. It then sends the patch through Im.DeptSettingsUpdate with the runner,
 * session and state.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.OrgDeptPatch

internal class OrgAdminScreensLambda37(
  private val classId: Int,
  private val runner: AdminRunner,
  private val session: AccountSession,
  private val deptId: Long,
  private val state: MutableState<Any?>
) : (Long) -> Unit {
  override fun invoke(id: Long) {
            val patch = OrgDeptPatch(parentId = id)
        when (classId) {
            0 -> DeptSettingsUpdate(runner, session, deptId, state, patch, "已移动")
            else -> DeptSettingsUpdate(runner, session, deptId, state, patch, "已移动")
        }
  }
}
