/*
 * Switches the logged-in session to another stored account while holding switchMutex, so that
 * concurrent switch requests run one at a time. An active call or meeting blocks the switch.
 */
package im.app

import im.data.network.StoredAccount

import kotlinx.coroutines.sync.withLock

/**
 * 切换到本机已记住的另一个账号：通话或会议进行中拒绝切换；`others.prepare` 取不到账号记录时要求重新登录，
 * 取到后交给 `replaceAccount` 替换当前会话。
 */
internal suspend fun AppGraph.switchAccount(accountId: Long) {
        switchMutex.withLock {
            // When no user is logged in, the function returns silently instead of throwing.
            val session = (auth.value as? AppGraph.AuthState.LoggedIn)?.account ?: return
            // If the cached session already belongs to the target account, nothing changes.
            if (sessions.cached?.accountId == accountId) return
            when {
                session.calls.active -> throw AppGraph.SwitchBlockedException("通话中不能切换账号")
                session.meetings.active -> throw AppGraph.SwitchBlockedException("会议中不能切换账号")
            }
            if (!ensureCurrentAccountId()) throw AppGraph.AccountSwitchException("暂时不能切换账号，请稍后再试")
            // The current time is passed to prepare, and a null result is turned into a re-login
            // error.
            val account: StoredAccount = others.prepare(accountId, System.currentTimeMillis())
                ?: throw AppGraph.AccountSwitchException("这个账号需要重新登录")
            replaceAccount(session, account, true)
        }
    }
