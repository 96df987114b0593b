/*
 * Stores a gesture's first down position in slot 0 of a caller-owned array, which outlives the
 * pointer scope.
 */
package im.app.ui.announce

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Capture the pointer's start position without consuming (Initial pass). */
internal suspend fun AwaitPointerEventScope.awaitFirstDownInto(lastDown: Array<Offset?>) {
    // requireUnconsumed = false still catches downs that a child already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    lastDown[0] = down.position
}
