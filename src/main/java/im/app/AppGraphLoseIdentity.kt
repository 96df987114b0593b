/*
 * Removes a lost identity from the logged-in account and either switches to another cached
 * identity or ends the session. Under switchMutex, it drops the identity from the cached sessions,
 * then tries each remaining candidate in order and swaps to the first one it can use.
 */
package im.app

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.FallbackOutcome
import im.core.presentation.Identities
import im.core.presentation.IdentityLoss

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

internal suspend fun AppGraph.loseIdentity(session: AccountSession, loss: IdentityLoss) {
    switchMutex.withLock {
        // Return early if nobody is logged in or another session is live (compared by reference),
        // so a stale loss report can't disturb a newer session.
        val liveSession = (auth.value as? AppGraph.AuthState.LoggedIn)?.account ?: return
        if (liveSession !== session) return

        if (loss == IdentityLoss.LEFT) failPendingOf(session)

        // The name comes from the session's own non-blank tenant name, then the identity list,
        // then the cached identity, and is otherwise empty.
        val displayName = session.users.value[session.userId]?.tenantName?.takeIf { it.isNotBlank() }
            ?: identityList.value?.items?.firstOrNull { it.user.userId == session.userId }?.tenantName
            ?: sessions.cached?.identity(session.userId)?.tenantName.orEmpty()

        // 本地证件中的其余身份 —— 逐个尝试兜底。
        val fallbackCandidates = sessions.cached?.others(session.userId).orEmpty()

        // 从本地证件中摘除这个身份,有变化时持久化并发布。
        // Persist and publish only when removing the identity actually changed the cached value.
        sessions.update { cached -> cached?.without(session.userId) }

        for (candidate in fallbackCandidates) {
            val candidateId = candidate.session.userId
            try {
                // 刷新候选身份的令牌。
                ensureToken(candidateId, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val apiError = e as? ApiException
                val code = apiError?.code
                ImLog.sink.log('W', "AppGraph", "fallback identity $candidateId refresh failed: ${code ?: e.message}", null)
                // 候选令牌失效:先让其存储的待处理项失败。
                if (code == 2003) failPendingStored(candidateId)
                // 身份令牌已失效:结束整个账号会话。
                if (code == 2021) {
                    endSession(AppGraph.noticeFor(2021, apiError), session)
                    return
                }
                // For example, code 2010 becomes SKIP and the loop tries the next candidate, while
                // an unlisted code or a non-API error (null code) becomes USE and that candidate
                // is still swapped to.
                val outcome = when (code) {
                    2002, 2003, 2010 -> FallbackOutcome.SKIP
                    2021 -> FallbackOutcome.END_ACCOUNT
                    else -> FallbackOutcome.USE
                }
                // 不可用的候选:跳过,尝试下一个。
                if (outcome != FallbackOutcome.USE) continue
            }
            // 候选可用:切换到该身份。
            swapTo(session, candidateId, Identities.lostNotice(loss, displayName))
            return
        }

        // No candidate was usable, so end with notice 2010 for a disabled tenant and 2003
        // otherwise.
        endSession(AppGraph.noticeFor(if (loss == IdentityLoss.TENANT_DISABLED) 2010 else 2003, null),
            session)
    }
}
