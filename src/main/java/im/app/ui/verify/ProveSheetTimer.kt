/*
 * Refreshes the shared clock every 500 ms while the resend countdown runs, then writes one final
 * timestamp so readers see it reach zero.
 */
package im.app.ui.verify

import androidx.compose.runtime.MutableLongState
import im.core.presentation.ResendTimer
import kotlinx.coroutines.delay

internal suspend fun proveSheetTimer(timer: ResendTimer, now: MutableLongState) {
    while (true) {
        if (!(timer.remainingSeconds(System.currentTimeMillis()) > 0)) break
        now.longValue = System.currentTimeMillis()
        delay(500L)
    }
    now.longValue = System.currentTimeMillis()
}
