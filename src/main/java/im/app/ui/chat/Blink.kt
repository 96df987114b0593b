/*
 * Flips the flag every 500 ms after an initial 500 ms wait, until cancelled.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun blink(on: MutableState<Boolean>) {
    delay(500)
    while (true) {
        on.value = !on.value
        delay(500)
    }
}
