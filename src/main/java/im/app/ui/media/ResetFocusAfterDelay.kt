/*
 * Waits 900 ms and then clears the focus marker; a tick of zero or less skips both the wait and
 * the clear.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clear the tap-focus marker 900 ms after a focus tap. */
internal suspend fun resetFocusAfterDelay(focusTick: Int, focusAt: MutableState<Long?>) {
    if (focusTick > 0) {
        delay(900)
        focusAt.value = null
    }
}
