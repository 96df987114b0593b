/*
 * Runs until its coroutine is cancelled. Cancellation takes effect at delay, which stops the
 * updates.
 */
package im.app.ui.migrate

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/**
 * Updates [now] with the current time once per second.
 */
suspend fun showCodeClock(now: MutableLongState) {
    while (true) {
        now.longValue = System.currentTimeMillis()
        delay(1_000)
    }
}
