/*
 * Tracks one pointer across the seek bar, turning each x position into a 0 to 1 fraction. It
 * reports live values through onSeek, then the last one through onSeekEnd.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.seekBarGesture(
  onSeek: (Float) -> Unit,
  onSeekEnd: (Float) -> Unit,
  width: MutableFloatState,
) {
  val down = awaitFirstDown()
  down.consume()
  // For example, width 200 with a down at x 50 gives 0.25, x minus 10 clamps to 0, and an
  // unmeasured width gives 0.
  var fraction =
    if (width.floatValue > 0f) (down.position.x / width.floatValue).coerceIn(0f, 1f) else 0f
  onSeek(fraction)
  while (true) {
    val event = awaitPointerEvent(PointerEventPass.Main)
    // If the tracked pointer leaves the event, the drag ends with the last fraction.
    val change = event.changes.firstOrNull { it.id == down.id } ?: break
    if (!change.pressed) {
      change.consume()
      break
    }
    fraction =
      if (width.floatValue > 0f) (change.position.x / width.floatValue).coerceIn(0f, 1f) else 0f
    onSeek(fraction)
    change.consume()
  }
  // Reached on release or when the pointer is lost, so each drag always finishes.
  onSeekEnd(fraction)
}
