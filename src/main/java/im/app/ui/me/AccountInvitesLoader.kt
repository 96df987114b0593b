/*
 * Fetches the account invites through graph.authApi. On failure the previous list is left
 * untouched.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import im.core.model.AccountInvite
import im.core.model.ImLog
import java.util.concurrent.CancellationException

/**
 * 网络拉账号邀请列表；失败置 [failed]。
 */
internal suspend fun loadAccountInvites(
    graph: AppGraph,
    failed: MutableState<Boolean>,
    invites: MutableState<List<AccountInvite>?>,
) {
    // Clearing failed first hides an earlier error while the new fetch runs.
    failed.value = false
    try {
        invites.value = graph.authApi.accountInvites()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is never reported as a load failure.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "AccountInvites", "load failed: ${e.message}", null)
        failed.value = true
    }
}
