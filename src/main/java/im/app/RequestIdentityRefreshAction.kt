/*
 * Fetches the account identities from the server and, only if the same session is still signed in,
 * publishes them to the graph's identity list. When the server reports an account id, it also
 * refreshes the cached stored account's id and phone under the sessions lock, persisting and
 * publishing the result only on change. Errors are logged and earlier values stay.
 */
package im.app

import im.core.model.AccountIdentities
import im.core.model.ImLog
import im.data.network.StoredAccount
import java.util.concurrent.CancellationException

/**
 * Best-effort refresh of this phone's account identities from
 * [accountIdentities][im.data.network.AuthApi.accountIdentities], mirrored into
 * [AppGraph.identityList]. Failures other than cancellation are logged and the
 * previous list is kept.
 *
 * Also rewrites the cached [StoredAccount]'s account id and phone from the
 * server's [AccountIdentities.accountPhone]. ONLY when [account] is still the
 * live session: a late response must not touch the identity list or the cached
 * account after a sign-out or account switch.
 */
internal class RequestIdentityRefreshAction(
    private val graph: AppGraph,
    private val account: AccountSession,
) {
    suspend fun run() {
        try {
            val identities: AccountIdentities = graph.authApi.accountIdentities()
            val live = (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account
            // Reference identity, not equality, is checked, so an equal-looking but newer session
            // after sign-out or switch still counts as superseded and nothing is written.
            if (live !== account) return // sign-in superseded while the request was in flight

            // Store the identity list as the server returned it.
            graph.identityList.value = identities

            // Keep the cached account's id and phone current, ONLY for the
            // currently-cached user, and write it back ONLY when it actually
            // changed. Skipped when the server reported no account id.
            if (identities.accountId > 0L) {
                val cached = graph.sessions.cached
                // The cheap unlocked check keeps foreign users' cached accounts untouched; the
                // real read happens again inside the lock.
                if (cached != null && account.userId == cached.currentUserId) {
                    val sessions = graph.sessions
                    // Re-reading under the sessions lock bases the update on the latest cached
                    // value, so cache, disk and state stay consistent.
                    // Compared by equals, an unchanged account causes no disk write and no state
                    // emission.
                    sessions.update { current ->
                        if (current != null && current.currentUserId == account.userId) {
                            current.withAccount(identities.accountId, identities.accountPhone)
                        } else {
                            current
                        }
                    }
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown first so the broad Exception catch below never swallows coroutine
            // cancellation.
            throw ce
        } catch (e: Exception) {
            ImLog.sink.log('W', "AppGraph", "account identities refresh failed: ${e.message}", null)
        }
    }
}
