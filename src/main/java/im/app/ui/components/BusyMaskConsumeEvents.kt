/*
 * Suspends on each pointer event in the Main pass and consumes every change, so the layers beneath
 * the mask get no gestures.
 */
package im.app.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Consumes every pointer event so that nothing beneath the busy mask receives input. */
suspend fun AwaitPointerEventScope.BusyMaskConsumeEvents() {
    // Never returns by itself; the loop ends only when the enclosing coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        event.changes.forEach { it.consume() }
    }
}
