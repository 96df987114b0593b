/*
 * Waits one second, clears the cid's read timer under the lock, then flushes its read state.
 */
package im.core.sync

import kotlinx.coroutines.delay

/** Debounced mark-as-read flush. Drops the timer entry before flushing. */
internal suspend fun SyncEngine.flushReadAfterDelay(cid: Long) {
    delay(1000L)
    synchronized(lock) { readTimers.remove(cid) }
    flushRead(cid)
}
