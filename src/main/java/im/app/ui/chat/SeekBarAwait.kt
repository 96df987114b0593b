/*
 * Wraps seekBarGesture in awaitEachGesture so every tap or drag starts a fresh seek, sharing one
 * width state.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitSeekGestures(
  onSeek: (Float) -> Unit,
  onSeekEnd: (Float) -> Unit,
  width: MutableFloatState,
) {
  awaitEachGesture {
    seekBarGesture(onSeek, onSeekEnd, width)
  }
}
