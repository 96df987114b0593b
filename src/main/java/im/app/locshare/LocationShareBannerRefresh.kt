/*
 * Refreshes location sharing for a conversation and swallows every failure.
 */
package im.app.locshare

internal suspend fun bannerRefresh(manager: LocationShareManager, cid: Long) {
    // 刷新失败时忽略
    try { manager.refresh(cid) } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e } catch (_: Throwable) {}
}
