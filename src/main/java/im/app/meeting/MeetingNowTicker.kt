/*
 * Loops until its coroutine is cancelled, writing the wall clock into now and then suspending for
 * one second.
 */
package im.app.meeting

import androidx.compose.runtime.MutableLongState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Keeps [now] at the current wall-clock time, refreshed once a second.
 */
class MeetingNowTicker(
    private val now: MutableLongState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            // The next write happens only after a full second, so a new value is seen no sooner
            // than one second after the last.
            delay(1000L)
        }
    }
}
