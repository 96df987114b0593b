/*
 * Hands the current friend id set to account.org.ensure and swallows any Throwable other than
 * cancellation, so the caller carries on unless it is cancelled.
 */
package im.app.ui.contacts

import im.core.model.Friend
import androidx.compose.runtime.State
import im.app.AccountSession
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun ensureFriends(
    account: AccountSession,
    friends: State<Map<Long, Friend>>,
) {
    try {
        account.org.ensure(friends.value.keys)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // 失败时忽略。
    }
}
