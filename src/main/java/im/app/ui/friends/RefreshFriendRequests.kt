/*
 * Best-effort reload of friend requests, and callers never see an error.
 */
package im.app.ui.friends

import im.app.AccountSession

/** 刷新好友请求列表，除取消外的异常都被吞掉。 */
suspend fun refreshFriendRequests(account: AccountSession) {
    try { account.friends.refreshRequests() } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e } catch (e: Throwable) {}
}
