/*
 * Both invite actions call the server first and then patch the loaded list locally instead of
 * reloading, ending with a toast.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.OrgJoinInvite

/** Cancels the invite and drops it from the loaded list. */
internal suspend fun cancelJoinInvite(
  state: MutableState<Loadable<List<OrgJoinInvite>>>,
  account: AccountSession,
  invite: OrgJoinInvite
) {
  // If this call throws, the list update and toast below are skipped.
  account.orgAdmin.api.cancelInvite(invite.inviteId)
  // A state that is not Ready becomes Ready with an empty list, since orEmpty turns null into no
  // items.
  state.value = Loadable.Ready((state.value as? Loadable.Ready)?.value.orEmpty().filterNot { it.inviteId == invite.inviteId })
  Toasts.show("已撤回")
}

/** Resends the invite and replaces the matching entry with the returned one. */
internal suspend fun resendJoinInvite(
  state: MutableState<Loadable<List<OrgJoinInvite>>>,
  account: AccountSession,
  invite: OrgJoinInvite
) {
  val fresh = account.orgAdmin.api.resendInvite(invite.inviteId)
  // Matches on the returned inviteId, so if it equals no entry the list stays the same.
  state.value = Loadable.Ready((state.value as? Loadable.Ready)?.value.orEmpty().map { if (it.inviteId == fresh.inviteId) fresh else it })
  Toasts.show("已再发一次")
}
