/*
 * Holds the signed-in user's org-admin scope in a state flow. ensure loads it at most once, and
 * refresh loads it again whenever it is called. Personal mode skips the request entirely. In every
 * path except cancellation, loaded ends up true.
 */
package im.app

import im.core.model.ImLog
import im.core.model.OrgAdminMe
import im.data.network.AppApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Org-admin scope of the signed-in user, loaded from `/org-admin/me`.
 *
 * Starts as [OrgAdminMe.NONE]. In personal mode no request is made and the scope is [OrgAdminMe.NONE].
 * A failed request is logged and also yields [OrgAdminMe.NONE]; cancellation is rethrown.
 */
class OrgAdminState(
    val api: AppApi,
    val personal: () -> Boolean,
) {
    @Volatile
    var loaded = false

    val state = MutableStateFlow<OrgAdminMe>(OrgAdminMe.NONE)
    val me: StateFlow<OrgAdminMe> = state

    /** Loads the scope unless it has been loaded already. */
    suspend fun ensure() {
        if (!loaded) refresh()
    }

    suspend fun refresh() {
        if (personal()) {
            state.value = OrgAdminMe.NONE
            loaded = true
            return
        }
        state.value = try {
            api.me()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "OrgAdmin", "load /org-admin/me failed: ${e.message}", null)
            OrgAdminMe.NONE
        }
        // Set after a logged failure too, so ensure does not retry a failed load; only a
        // cancellation, rethrown above, leaves loaded false.
        loaded = true
    }
}
