/*
 * Fetches members into state, gated like the admins list: while reload is zero or below, nothing
 * is loaded.
 */
package im.app.ui.orgadmin

import im.core.model.OrgAdminUser
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.app.AccountSession

internal suspend fun loadLeftMembers(
  reload: MutableIntState,
  state: MutableState<Loadable<List<OrgAdminUser>>>,
  account: AccountSession
) {
  if (reload.intValue > 0) {
      loadInto(state.value, { state.value = it }) {
        account.orgAdmin.api.leftUsers()
      }
  }
}
