/*
 * Pointer input block for a zoomable image. A double tap is handled by doubleTapZoom using the
 * shared scale, offset and box state, the scope and the onZoomed callback. A single tap calls
 * onTap.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

internal class ZoomableImageGestures(
    private val scale: MutableFloatState,
    private val scope: CoroutineScope,
    private val offset: MutableState<Offset>,
    private val box: MutableState<Any?>,
    private val onZoomed: (Any?) -> Unit,
    private val onTap: () -> Unit,
) : suspend (PointerInputScope) -> Unit {
    /**
     * Because onDoubleTap is set, detectTapGestures holds a single tap until the double-tap
     * timeout has passed, so onTap fires slightly later.
     */
    override suspend fun invoke(p1: PointerInputScope): Unit = with(p1) {
        detectTapGestures(
            onDoubleTap = doubleTapZoom(scale, scope, offset, box, onZoomed),
            onTap = { onTap() },
        )
    }
}
