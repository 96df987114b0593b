/*
 * Calls refresh for the board entry and swallows every Throwable except cancellation.
 */
package im.app.locshare

/** Board-only best-effort refresh from a connect callback; failures are ignored. */
internal suspend fun LocationShareManager.refreshQuietly(cid: Long) {
    try { refresh(cid) } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e } catch (_: Throwable) { /* best-effort */ }
}
