/*
 * Detects taps on the sheet itself and gives them an empty callback, so a tap there has no effect.
 */
package im.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl

internal class SheetTapGestureHandler {
    suspend fun run(pointerScope: SuspendingPointerInputModifierNodeImpl) {
        pointerScope.detectTapGestures(onTap = { })
    }
}
