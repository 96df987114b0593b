/*
 * Runs consumeFirstDown once per pointer gesture, restarting after every pointer lifts.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitControlBarGestures() {
  awaitEachGesture {
    consumeFirstDown()
  }
}
