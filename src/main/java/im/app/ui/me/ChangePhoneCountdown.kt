/*
 * Updates the clock state once a second while the resend timer has seconds left, then once more so
 * the display reaches zero.
 */
package im.app.ui.me

import im.core.presentation.ResendTimer
import kotlinx.coroutines.delay

internal suspend fun changePhoneCountdown(
    timer: ResendTimer,
    now: androidx.compose.runtime.MutableLongState,
) {
    while (timer.remainingSeconds(System.currentTimeMillis()) > 0) {
        now.longValue = System.currentTimeMillis()
        delay(1_000)
    }
    now.longValue = System.currentTimeMillis()
}
