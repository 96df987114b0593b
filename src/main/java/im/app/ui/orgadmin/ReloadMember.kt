/*
 * Refetches a member into a Loadable state, gated by a reload counter, and keeps already shown
 * data visible while refreshing.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.core.model.OrgAdminMember
import im.core.presentation.OrgManageTexts

import java.util.concurrent.CancellationException

internal suspend fun reloadMember(
    account: AccountSession,
    userId: Long,
    reload: MutableIntState,
    state: MutableState<Loadable<OrgAdminMember>>,
) {
    // While the counter is 0, nothing is fetched and state stays as it is.
    if (reload.intValue == 0) return
    // Only a non-Ready state switches to Loading, so existing data stays on screen during a
    // refresh.
    if (state.value !is Loadable.Ready) state.value = Loadable.Loading
    try {
        state.value = Loadable.Ready(account.orgAdmin.api.member(userId))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // A failed refresh keeps earlier Ready data rather than replacing it with the error.
        if (state.value is Loadable.Ready) return
        state.value = Loadable.Failed(OrgManageTexts.error(e))
    }
}
