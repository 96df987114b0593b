/*
 * Runs as a coroutine body that keeps a snapshot long state updated with elapsed realtime while
 * connectedAt is positive, and exits immediately otherwise.
 */
package im.app.call

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class CallActivityStatusTicker(
    private val ui: CallManager.Ui,
    private val now: MutableLongState,
) : suspend (CoroutineScope) -> Unit {
    // Refreshes the clock twice a second while the call stays connected.
    override suspend fun invoke(scope: CoroutineScope) {
        // connectedAt is reread on every pass, so the loop ends within 500 ms once it becomes
        // zero.
        while (ui.connectedAt > 0L) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(500L)
        }
    }
}
