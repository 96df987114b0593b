/*
 * Overwrites slot 0 with each new gesture's down position, looping until the pointer-input
 * coroutine is cancelled.
 */
package im.app.ui.announce

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.awaitEachGestureDown(lastDown: Array<Offset?>) =
    awaitEachGesture { awaitFirstDownInto(lastDown) }
