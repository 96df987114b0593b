/*
 * Reads sync.trigger until it closes, running one pull per signal and publishing the result in
 * sync.state.
 */
package im.core.sync

import im.core.model.ImLog
import java.util.concurrent.CancellationException

internal class FavoriteSyncLoop(private val sync: FavoriteSync) {
    // 每收到一次触发信号就执行一次收藏同步，并更新同步状态。
    suspend fun run() {
        for (signal in sync.trigger) {
            sync.state.value = FavoriteSyncState.RUNNING
            try {
                sync.pull()
                sync.state.value = FavoriteSyncState.IDLE
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', sync.tag, "favorite sync failed", e)
                sync.state.value = FavoriteSyncState.FAILED
            }
        }
    }
}
