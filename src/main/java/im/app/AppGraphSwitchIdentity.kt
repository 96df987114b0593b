/*
 * Changes the logged-in user to another userId under the same switchMutex that account switching
 * uses. It checks for blockers, fetches the target token, and only then swaps the session.
 */
package im.app

import im.core.model.ApiException

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * 以本机持有的另一个身份（目标 userId）继续会话。
 *
 *  - **通话 / 会议进行中不得切换**：抛出 [AppGraph.SwitchBlockedException]。
 *
 * 顺序：先确保目标身份的 token 可用，成功后才替换旧会话；失败时旧会话保持不变并抛出错误。
 */
internal suspend fun AppGraph.switchIdentity(target: Long) {
        switchMutex.withLock {
            val loggedIn = (auth.value as? AppGraph.AuthState.LoggedIn) ?: return
            val session = loggedIn.account
            // If the user is already the target, the function returns without doing anything or
            // throwing.
            if (session.userId == target) return

            when {
                session.calls.active -> throw AppGraph.SwitchBlockedException("通话中不能切换身份")
                session.meetings.active -> throw AppGraph.SwitchBlockedException("会议中不能切换身份")
            }

            // 1) 先拿到目标身份的 token；失败就原地不动，旧会话继续，错误抛给调用方。
            val tokenError =
                try {
                    // Only ApiException is captured here. Any other throwable propagates out of
                    // withLock, which still releases the mutex.
                    ensureToken(target, true)
                    null
                } catch (e: ApiException) {
                    e
                }
            if (tokenError != null) {
                // Code 2003 also calls failPendingStored for the target, and then the remaining
                // branches still run.
                if (tokenError.code == 2003) failPendingStored(target)
                // 2021 时在应用作用域里结束会话，其余错误只请求刷新身份。
                if (tokenError.code == 2021) {
                    // endSession is launched in appScope and is not awaited, so it can finish
                    // after this function has already thrown.
                    appScope.launch {
                        endSession(AppGraph.noticeFor(tokenError.code, tokenError), null)
                    }
                } else {
                    requestIdentityRefresh()
                }
                // Every failure path rethrows the original ApiException, and the old session is
                // left in place.
                throw tokenError
            }
            // 2) token 就绪后换到目标身份。
            swapTo(session, target, null)
        }
    }
