/*
 * Handles pinch-to-zoom and drag-to-pan for an image by writing into the shared scale and offset
 * state the caller passes in. Each gesture runs from the first touch until every pointer lifts,
 * then reports through onZoomed whether the image is left zoomed. Offsets are measured from the
 * centre of the box size, and each new offset goes through clampZoomableImage with the scale it
 * belongs to.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.ranges.coerceIn

suspend fun PointerInputScope.zoomGestures(
    onZoomed: (Boolean) -> Unit,
    box: MutableState<IntSize>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    awaitEachGesture {
        awaitFirstDown()
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            val pointers = event.changes
            val pressed = pointers.count { it.pressed }
            // All pointers lifted: the gesture is over.
            if (pressed == 0) {
                // The threshold is 1.01 rather than 1, so a scale that ends slightly above the
                // minimum after a pinch still counts as not zoomed.
                onZoomed(scale.floatValue > 1.01f)
                return@awaitEachGesture
            }
            // With two or more fingers down, the image zooms about their centroid and pans in the
            // same step.
            if (pressed >= 2) {
                val zoom = event.calculateZoom()
                val center = event.calculateCentroid(useCurrent = true)
                val view = Offset(
                    box.value.width / 2f,
                    box.value.height / 2f,
                )
                // Scale stays in 1 to 5; for example, scale 4 with a pinch zoom of 1.5 gives 5,
                // not 6.
                val nextScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
                val pivot = center - view
                // The offset is computed before the scale is stored because the ratio needs the
                // old scale, and it keeps the image point under the fingers fixed. For example,
                // offset 0, pivot (100, 0) and scale 1 to 2 with no pan give 100 − 100·2 = −100.
                offset.value =
                    clampZoomableImage(
                        box,
                        pivot +
                            event.calculatePan() -
                            (pivot - offset.value) * (nextScale / scale.floatValue),
                        nextScale,
                    )
                scale.floatValue = nextScale
                pointers.forEach { it.consume() }
            } else if (scale.floatValue > 1.01f) {
                offset.value =
                    clampZoomableImage(
                        box,
                        offset.value + event.calculatePan(),
                        scale.floatValue,
                    )
                pointers.forEach { it.consume() }
            }
        }
    }
}
