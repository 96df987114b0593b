/*
 * Runs the shutter gesture once for each press, starting over only after all pointers are lifted.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.recordShutterInput(
  busy: MutableState<Boolean>,
  tap: MutableState<() -> Unit>,
  hold: MutableState<() -> Unit>,
  release: MutableState<() -> Unit>,
) {
  awaitEachGesture {
    recordShutterGesture(busy, tap, hold, release)
  }
}
