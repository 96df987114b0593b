/*
 * Suspends in this pointer node's event scope until overlayPageAwaitPointerEvents returns.
 */
package im.app.ui.media

import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl

internal suspend fun SuspendingPointerInputModifierNodeImpl.overlayPageAwaitPointer() = awaitPointerEventScope {
  overlayPageAwaitPointerEvents()
}
