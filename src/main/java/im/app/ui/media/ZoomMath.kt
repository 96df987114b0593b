/*
 * The zoomable image's math for the gesture pieces: the offset clamped so the scaled image keeps
 * covering its box, and the double tap that zooms in about the tap or back out.
 */
package im.app.ui.media

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun clampZoomableImage(box: MutableState<IntSize>, offset: Offset, scale: Float): Offset {
    val maxX = box.value.width * (scale - 1f) / 2f
    val maxY = box.value.height * (scale - 1f) / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

@Suppress("UNCHECKED_CAST")
internal fun doubleTapZoom(
    scale: MutableFloatState,
    scope: CoroutineScope,
    offset: MutableState<Offset>,
    box: MutableState<Any?>,
    onZoomed: (Any?) -> Unit,
): (Offset) -> Unit = { tap ->
    scope.launch {
        val size = box as MutableState<IntSize>
        val from = scale.floatValue
        val fromOffset = offset.value
        val to = if (from > 1.01f) 1f else 2.5f
        val pivot = tap - Offset(size.value.width / 2f, size.value.height / 2f)
        val toOffset = if (to == 1f) Offset.Zero else clampZoomableImage(size, pivot - (pivot - fromOffset) * (to / from), to)
        animate(0f, 1f) { v, _ ->
            scale.floatValue = from + (to - from) * v
            offset.value = lerp(fromOffset, toOffset, v)
        }
        onZoomed(to > 1.01f)
    }
}
