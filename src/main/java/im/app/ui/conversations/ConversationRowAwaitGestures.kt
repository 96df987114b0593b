/*
 * Loops over gestures for as long as it runs, writing each first touch-down position into slot
 * zero of a caller-owned array.
 */
package im.app.ui.conversations

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tracks the last pointer-down position of the row.
 */
private suspend fun PointerInputScope.awaitGestures(lastDown: Array<Offset?>) {
    awaitEachGesture {
        // Passing requireUnconsumed = false also catches presses that nested handlers have already
        // consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        lastDown[0] = down.position
    }
}
