/*
 * Fetches members into state, gated like the admins list: while reload is zero or below, nothing
 * is loaded.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import im.app.AccountSession
import im.app.ui.theme.Im

internal suspend fun loadLeftMembers(
  reload: ParcelableSnapshotMutableIntState,
  state: MutableState<Loadable<List<OrgMember>>>,
  account: AccountSession
) {
  if (reload.intValue > 0) {
      Im.loadInto(state.value, { state.value = it }) {
        account.orgAdmin.api.members()
      }
  }
}
