/*
 * Ticks a time state so Compose can recompute time-based values while a step state stays at 2.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Keeps the clock fresh every 500 ms while the screen is on step 2.
suspend fun deactivateScreenPoll(
    step: MutableIntState,
    now: MutableLongState,
) {
    // Checked before each tick, so the loop ends about 500 ms after step leaves 2.
    while (step.intValue == 2) {
        now.longValue = System.currentTimeMillis()
        delay(500L)
    }
}
