/*
 * Hands the current friend id set to account.org.ensure and swallows any Throwable, so the caller
 * always carries on.
 */
package im.app.ui.contacts

import im.core.model.Friend
import androidx.compose.runtime.State
import im.app.AccountSession

internal suspend fun ensureFriends(
    account: AccountSession,
    friends: State<Map<Long, Friend>>,
) {
    try {
        account.org.ensure(friends.value.keys)
    } catch (_: Throwable) {
        // 失败时忽略。
    }
}
