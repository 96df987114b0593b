/*
 * Fetches the admins list into state through Im.loadInto, but only once reload is above zero. At
 * zero or below nothing happens.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import im.app.AccountSession
import im.app.ui.theme.Im

internal suspend fun loadAdmins(
  reload: ParcelableSnapshotMutableIntState,
  state: MutableState<Loadable<List<OrgAdminRow>>>,
  account: AccountSession
) {
  if (reload.intValue > 0) {
      Im.loadInto(state.value, { state.value = it }) {
        account.orgAdmin.api.adminsDetail()
      }
  }
}
