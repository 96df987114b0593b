/*
 * Ticks the Compose clock `now` once a second while the resend timer has time left, so anything
 * reading it recomposes as the countdown drops.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableLongState
import im.core.presentation.ResendTimer
import kotlinx.coroutines.delay

@Suppress("LoopWithTooManyJumpStatements")
suspend fun runResendCountdown(
    timer: ResendTimer,
    now: MutableLongState,
) {
    while (true) {
        val remaining = timer.remainingSeconds(System.currentTimeMillis())
        if (remaining <= 0) break
        now.longValue = System.currentTimeMillis()
        delay(1000)
    }
    // This last write happens even when the loop ends at once, so readers always see the expired
    // moment.
    now.longValue = System.currentTimeMillis()
}
