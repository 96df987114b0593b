/*
 * Gesture handling for a zoomable view: a double tap resets scale and offsets, and a single tap
 * calls onTap.
 */
package im.app.meeting

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectZoomTap(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    onTap: () -> Unit
) {
    // With onDoubleTap set, single taps are reported only after the double-tap timeout has passed.
    detectTapGestures(
        onDoubleTap = { resetZoom(scale, offsetX, offsetY) },
        onTap = { onTap() }
    )
}
