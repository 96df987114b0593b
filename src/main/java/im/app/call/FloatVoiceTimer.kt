/*
 * Ticks now with elapsedRealtime every 500 ms until ui.connectedAt is no longer positive.
 */
package im.app.call

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

internal suspend fun startVoiceTimer(
    ui: CallManager.Ui,
    now: MutableLongState,
) {
    while (ui.connectedAt > 0L) {
        now.longValue = SystemClock.elapsedRealtime()
        delay(500L)
    }
}
