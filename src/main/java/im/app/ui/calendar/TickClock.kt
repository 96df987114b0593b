/*
 * Updates a shared timestamp at every minute boundary until its coroutine is cancelled.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

private suspend fun tickClock(now: MutableLongState) {
    while (true) {
        // Wake at the next full minute.
        delay(60_000L - System.currentTimeMillis() % 60_000L)
        now.longValue = System.currentTimeMillis()
    }
}
