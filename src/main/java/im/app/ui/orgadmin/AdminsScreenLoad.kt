/*
 * Fetches the admins list into state through Im.loadInto, but only once reload is above zero. At
 * zero or below nothing happens.
 */
package im.app.ui.orgadmin

import im.core.model.OrgAdmins
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.app.AccountSession

internal suspend fun loadAdmins(
  reload: MutableIntState,
  state: MutableState<Loadable<OrgAdmins>>,
  account: AccountSession
) {
  if (reload.intValue > 0) {
      loadInto(state.value, { state.value = it }) {
        account.orgAdmin.api.admins()
      }
  }
}
