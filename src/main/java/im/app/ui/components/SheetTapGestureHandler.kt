/*
 * Detects taps on the sheet itself and gives them an empty callback, so a tap there has no effect.
 */
package im.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SheetTapGestureHandler {
    suspend fun run(pointerScope: PointerInputScope) {
        pointerScope.detectTapGestures(onTap = { })
    }
}
