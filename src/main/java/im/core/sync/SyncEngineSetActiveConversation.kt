/*
 * Wraps fillTrailingGap in a catch so its failures stay inside this call.
 */
package im.core.sync

import im.core.model.ImLog

import java.util.concurrent.CancellationException

/**
 * Fills the trailing gap of the conversation just opened. Failures are logged and never reach the
 * caller; cancellation is passed on.
 */
internal suspend fun SyncEngine.autoFillTrailingGap(cid: Long) {
    try {
        fillTrailingGap(cid)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "SyncEngine", "auto fill gap cid=$cid failed", e)
    }
}
