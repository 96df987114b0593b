/*
 * The cid goes straight to account.calls.refreshGroup, and every Throwable it throws stops here.
 */
package im.app.call

import im.app.AccountSession

/** 拉取本群通话出席，失败忽略。 */
suspend fun refreshGroupCallBanner(account: AccountSession, cid: Long) {
    try { account.calls.refreshGroup(cid) } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e } catch (_: Throwable) { /* 失败忽略 */ }
}
