/*
 * Calls refresh for the board entry and swallows every Throwable, cancellation included.
 */
package im.app.locshare

/** Board-only best-effort refresh from a connect callback; failures are ignored. */
internal suspend fun LocationShareManager.refreshQuietly(cid: Long) {
    try { refresh(cid) } catch (_: Throwable) { /* best-effort */ }
}
