/*
 * Follows one touch on the index bar, reporting the letter under the pointer as it moves and null
 * once the gesture ends.
 */
package im.app.ui.contacts

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import im.core.presentation.FriendIndex

internal suspend fun AwaitPointerEventScope.trackLetterDrag(callback: State<(Char?) -> Unit>) {
  val down = awaitFirstDown()
  // Consuming the down event keeps other handlers from also acting on it.
  down.consume()
  // The letter comes from the y position relative to this pointer scope's height.
  fun letter(y: Float) = FriendIndex.letterAt(y, size.height.toFloat())
  callback.value(letter(down.position.y))
  var change = awaitPointerEvent()
  // Follow the first pointer until it is lifted or gone, then clear the letter
  while (true) {
    // Only the pointer that started the gesture is followed, and other pointers are ignored.
    val idx = change.changes.firstOrNull { it.id == down.id }
    if (idx == null || !idx.pressed) break
    idx.consume()
    callback.value(letter(idx.position.y))
    change = awaitPointerEvent()
  }
  callback.value(null)
}
