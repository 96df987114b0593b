/*
 * Must run in a coroutine; if that coroutine is cancelled during the delay, the hold stays set
 * because the reset never runs.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** If the keyboard hold is set, release it after 800 ms. */
internal suspend fun holdForKeyboardThenRelease(holdForKeyboard: MutableState<Boolean>) {
    if (holdForKeyboard.value) {
        delay(800)
        holdForKeyboard.value = false
    }
}
