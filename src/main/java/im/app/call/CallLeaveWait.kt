/*
 * Suspends until pending leave work completes.
 */
package im.app.call

/** 先等待 [request] 结束，再等待 [lastHangup] 返回的挂断任务（若有）结束 */
internal suspend fun awaitCallLeave(
    request: kotlinx.coroutines.Job?,
    lastHangup: suspend () -> kotlinx.coroutines.Job?,
) {
    request?.join()
    // Called only after request finishes; null skips waiting.
    val offline = lastHangup() ?: return
    offline.join()
}
