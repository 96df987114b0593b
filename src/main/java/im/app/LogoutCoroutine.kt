/*
 * Logs out the current account in a fixed order, where each risky step only logs a warning on
 * failure so later steps still run. The current session is read from the auth cache before the
 * cache is cleared, then handed to a background cleanup job stored in pendingLogout that run does
 * not wait for. Push is detached only when there is no fallback account. With a fallback, the auth
 * state moves to Switching and that saved account is activated last, after this session is closed.
 */
package im.app

import im.app.push.VendorPush
import im.core.model.ImLog
import im.data.network.SavedAccount
import im.data.network.StoredAccount
import im.data.network.StoredSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 当前账号退出。
 *
 * 顺序：① 退出通话（3s 上限）→ ② 客户端 logout → ③ 取出当前身份的 session 并清空缓存账号
 * （内存 + 持久化 + 状态）→ ④ [AppGraph.dropGoneVerifyKeys] → ⑤ 有 session 时后台清理（3s 上限）→
 * ⑥ 无 fallback 时断开推送 → ⑦ 清 identityList → CAS：LoggedIn → Switching / LoggedOut →
 * ⑧ [AccountSession.close] → ⑨ [AppGraph.clearSubAppWebData] → ⑩ 有 fallback 时激活该账号。
 */
internal class LogoutCoroutine(
    private val accountSession: AccountSession,
    private val graph: AppGraph,
    private val fallback: SavedAccount?,
) {
    suspend fun run() {
        // Cancellation is rethrown so a cancelled logout stops here; any other Throwable is only
        // logged.
        try { accountSession.leaveCallsBeforeLogout(3_000L) } // ① 等退出通话(3s 上限,失败继续登出)
        catch (e: Throwable) { if (e is CancellationException) throw e; ImLog.sink.log('W', "AppGraph", "leave calls on logout failed", e) }
        try { accountSession.client.logout() } catch (e: Exception) { ImLog.sink.log('W', "AppGraph", "fail pending messages on logout failed", e) } // ②
        // ③ 取当前身份的 session（没有则取第一个身份的），再清空缓存账号；出错时视为无 session
        val session: StoredSession? = try {
            val cachedAuth = graph.authApi.sessions.cached
            if (cachedAuth == null) null else {
                // If currentUserId has no identity or no session, the first identity's session is
                // used; with no identities the result is null.
                val current = cachedAuth.identity(cachedAuth.currentUserId)?.session ?: cachedAuth.identities.firstOrNull()?.session
                val sessions = graph.authApi.sessions
                // Cached is checked again under the lock, so a concurrent clear is not repeated;
                // memory, the persisted copy and the state flow are cleared together.
                sessions.update { null }
                // The session captured before the clear is returned, so the cleanup in step ⑤
                // still receives it.
                current
            }
        } catch (e: Throwable) { ImLog.sink.log('W', "AppGraph", "clear session on logout failed", e); null }
        graph.dropGoneVerifyKeys() // ④ 清理已失效身份的 verify key
        // ⑤ 旧 session 的后台清理：不等待，最多 3s
        if (session != null) graph.pendingLogout = graph.appScope.launch { withTimeoutOrNull(3_000L) { logoutSessionCleanup(graph, session) } }
        // ⑥ 没有可切换的账号：清推送 token 并断开推送
        if (fallback == null) {
            val app = graph.context.applicationContext
            VendorPush._token.value = null
            val onDetached: (String) -> Unit = { token -> VendorPush.unregisterChannel(app, token) }
            val pushSwitch = VendorPush.switch
            // Under the switch lock, started is turned off, and any opened token is cleared and
            // its unregister is queued through serial; the token is returned so logging happens
            // outside the lock.
            val opened = synchronized(pushSwitch) {
                pushSwitch.started = false
                val token = pushSwitch.opened as String?
                if (token != null) {
                    pushSwitch.opened = null
                    pushSwitch.serial(Runnable { onDetached(token) })
                }
                token
            }
            if (opened != null) ImLog.sink.log('I', "VendorPush", "push detached: $opened", null)
        }
        graph.identityList.value = null // ⑦ 清账号列表
        // 有剩余账号：显示切换中的过渡文案
        if (fallback != null) graph.switchingText.value = "正在切换账号…"
        // 只从 LoggedIn 转出（有 fallback→Switching / 否则→LoggedOut），其它状态不覆盖
        graph._auth.compareAndSet(
            AppGraph.AuthState.LoggedIn(accountSession),
            if (fallback != null) AppGraph.AuthState.Switching else AppGraph.AuthState.LoggedOut,
        )
        // Runs after the compareAndSet, so when the state was LoggedIn for this session it has
        // already moved on before close.
        accountSession.close() // ⑧
        graph.clearSubAppWebData() // ⑨ 清子应用 web 数据
        // ⑩ 有剩余账号 → 激活该已保存账号
        if (fallback != null) graph.activateSaved(fallback.accountId, null)
    }
}

/** ⑤ 旧 session 的后台清理：撤销它在服务端的令牌。 */
private suspend fun logoutSessionCleanup(graph: AppGraph, session: StoredSession) =
    graph.revokeQuietly(StoredAccount.single(session), "session ${session.userId}")
