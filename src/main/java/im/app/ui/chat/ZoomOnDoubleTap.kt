/*
 * Turns a double tap into a zoom request in centre-relative coordinates.
 */
package im.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun zoomOnDoubleTap(zoom: ZoomState, pos: Offset, pointerInput: PointerInputScope) {
  // tap position relative to the centre of the page
  val size = pointerInput.size
  // On a 1000x800 node, a tap at (600, 100) becomes (100, -300).
  zoom.doubleTap(pos - Offset(size.width / 2f, size.height / 2f))
}
