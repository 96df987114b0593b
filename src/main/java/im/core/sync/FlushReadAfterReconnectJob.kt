/*
 * Suspending SyncEngine extension that keeps calling sendReReports(9) while reReports stays
 * non-empty.
 */
package im.core.sync

import kotlinx.coroutines.delay

internal suspend fun SyncEngine.flushReadAfterReconnectJob(){
    // 间隔补发已读回执，直到队列清空或发送失败
    while (true) {
        val hasAny = synchronized(lock) { reReports.isNotEmpty() }
        if (!hasAny) return
        // The queue may change during this pause, after the locked check.
        delay(1100L)
        if (!sendReReports(9)) return
    }
}
