/*
 * Asks the org store to load the sender and receiver ids of every request, duplicates included. A
 * null list sends an empty id list.
 */
package im.app.ui.friends

import androidx.compose.runtime.State
import im.app.AccountSession
import im.core.model.FriendRequest
import kotlin.coroutines.cancellation.CancellationException

/**
 * 确保当前请求里出现过的双方用户都已载入组织数据，以便显示姓名。
 * 除取消外的任何异常都被吞掉。
 */
suspend fun ensureRequestUsers(
    account: AccountSession,
    requests: State<List<FriendRequest>?>,
) {
    try {
        account.org.ensure(
            requests.value.orEmpty().flatMap { listOf(it.fromUserId, it.toUserId) },
        )
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
    }
}
