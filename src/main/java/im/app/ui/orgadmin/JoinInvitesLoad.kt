/*
 * Fetches the join invites into state, giving Im.loadInto the current value and a setter back to
 * state.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.OrgJoinInvite

internal suspend fun loadJoinInvites(
  state: MutableState<Loadable<List<OrgJoinInvite>>>,
  account: AccountSession
) {
  loadInto(state.value, { state.value = it }) { account.orgAdmin.api.joinInvites(null) }
}
