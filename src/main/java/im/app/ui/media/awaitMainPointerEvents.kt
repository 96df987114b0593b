/*
 * Receives Main-pass pointer events and ignores them, consuming none of them.
 */
package im.app.ui.media

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.awaitMainPointerEvents() {
    // The loop never returns on its own and ends only when its coroutine is cancelled.
    while (true) awaitPointerEvent(PointerEventPass.Main)
}
