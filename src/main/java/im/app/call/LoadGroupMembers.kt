/*
 * Reads groupId.value when called, so the current id is used; zero or a negative id returns before
 * any request.
 */
package im.app.call

import androidx.compose.runtime.State

import im.app.AccountSession

/**
 * 补拉群成员入本地；groupId 无效时不拉，失败忽略。
 */
suspend fun loadGroupMembers(groupId: State<Long>, account: AccountSession) {
    if (groupId.value <= 0) return
    try { account.client.groups.loadMembers(groupId.value, 600_000L) } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e } catch (_: Throwable) { /* 失败忽略 */ }
}
