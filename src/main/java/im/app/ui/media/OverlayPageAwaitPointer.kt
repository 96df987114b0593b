/*
 * Suspends in this pointer node's event scope reading each event of the Main pass, until cancelled.
 */
package im.app.ui.media

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.overlayPageAwaitPointer(): Unit = awaitPointerEventScope {
  while (true) awaitPointerEvent(PointerEventPass.Main)
}
