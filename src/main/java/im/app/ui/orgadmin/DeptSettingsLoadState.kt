/*
 * Fetches one department's admin view by deptId, giving Im.loadInto the current state value and a
 * setter that writes back to state.
 */
package im.app.ui.orgadmin

import im.core.model.ApiException
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.OrgAdminDept

internal suspend fun loadDeptSettings(
  state: MutableState<Loadable<OrgAdminDept>>,
  account: AccountSession,
  deptId: Long
) {
  loadInto(state.value, { state.value = it }) {
      account.orgAdmin.api.dept(deptId) ?: throw ApiException(3001)
  }
}
