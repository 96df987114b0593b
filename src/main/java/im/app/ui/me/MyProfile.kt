/*
 * Handles the user's own profile writes. Each write calls userApi, converts the server reply into
 * the local self identity, then launches an org refresh without waiting for it. Identity fan-out
 * is requested for the IM id and for avatar, gender or signature edits. Failures come back as
 * user-facing message strings instead of exceptions. Coroutine cancellation is always rethrown.
 */
package im.app.ui.me

import im.app.AccountSession
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.ProfileRules
import im.data.network.ProfileEdit
import im.data.network.UserDto

import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * "My profile" field writes (nickname / avatar / gender / signature / IM id). Each save pushes to
 * the cloud and folds the reply into the local `self` identity.
 */
object MyProfile {

    /**
     * Shared by save and setImId, so the stored self always comes from the server's reply rather
     * than from the values the user submitted.
     */
    internal suspend fun applySelf(account: AccountSession, dto: UserDto) {
        account.org.upsertSelf(dto.toModel())
    }

    /** Best-effort org refresh after a profile change, launched on `account.scope` so the save
     *  does not wait on it. */
    fun refreshLater(account: AccountSession) {
        account.scope.launch {
            // Because the failure is only logged as a warning, a failed org refresh never undoes
            // or reports on the profile change that was already applied.
            try { account.org.refresh() } catch (t: Throwable) {
                ImLog.sink.log('W', "MyProfile", "org refresh after profile change failed", t)
            }
        }
    }

    @JvmField
    val MANAGED_LABELS = setOf("部门")

    /**
     * Apply a profile edit: push to the cloud and fold the reply into the local `self` identity.
     * Returns an error message to surface, or null on success.
     */
    suspend fun save(account: AccountSession, edit: ProfileEdit): String? {
        // The local self is updated only after updateMe returns. If the call throws, no local
        // state changes.
        return try {
            val dto = account.userApi.updateMe(edit)
            applySelf(account, dto)
            // The org refresh is launched and not awaited, so save can return null before that
            // refresh has finished.
            refreshLater(account)
            // Avatar, gender and signature changes are fanned out as an identity refresh.
            if (edit.avatar != null || edit.gender != null || edit.signature != null) account.graph.requestIdentityRefresh()
            null
        } catch (t: CancellationException) {
            throw t  // never swallow cooperative cancellation
        } catch (t: Exception) {
            ImLog.sink.log('W', "MyProfile", "update profile failed", t)
            // An ApiException produces a message carrying its code; any other exception is
            // reported with the network-unavailable message.
            if (t is ApiException) "没有保存（${t.code}），请检查填写的内容" else "网络不可用，没有保存"
        }
    }

    /** Set the IM id. Returns null on success, or an already-formatted popup line:
     *  taken / yearly-limit (with wait time) / format / network.
     *  A yearly-limit rejection also passes the time of the next allowed change to [onNextChange]. */
    suspend fun setImId(account: AccountSession, imId: String, onNextChange: (Long) -> Unit): String? {
        return try {
            val dto = account.userApi.setImId(imId)
            applySelf(account, dto)
            refreshLater(account)
            // Fan the new id out.
            account.graph.requestIdentityRefresh()
            null
        } catch (t: CancellationException) {
            throw t  // never swallow cooperative cancellation
        } catch (t: Exception) {
            ImLog.sink.log('W', "MyProfile", "set im id failed", t)
            // The specific codes must come before the generic ApiException branch, or they would
            // never match. For code 3016, onNextChange receives t.nextChangeAt before the text is
            // built. If imIdNextChangeText returns null, the message falls back to the version
            // without a wait time.
            when {
                t is ApiException && t.code == 3015 -> "该极客号已被占用，换一个试试"
                t is ApiException && t.code == 3016 -> {
                    onNextChange(t.nextChangeAt)
                    ProfileRules.imIdNextChangeText(t.nextChangeAt, System.currentTimeMillis(), ZoneId.systemDefault())
                        ?.let { "极客号一年只能修改一次，$it 之后才能再次修改" }
                        ?: "极客号一年只能修改一次"
                }
                t is ApiException && t.code == 1000 -> "极客号格式不对"
                // Any other ApiException code, for example 500, shows a message that includes that
                // code.
                t is ApiException -> "没有修改（${t.code}），请稍后再试"
                else -> "网络不可用，没有修改"
            }
        }
    }

}
