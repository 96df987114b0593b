/*
 * Opens a pointer-event scope and hands it to BusyMaskConsumeEvents, which never returns.
 */
package im.app.ui.components

import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.BusyMaskPointerInput() {
    awaitPointerEventScope {
        BusyMaskConsumeEvents()
    }
}
