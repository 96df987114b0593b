/*
 * Animates scale and offset from their start values to target values over 220 ms, interpolating
 * both from one shared eased progress so they move in step. Afterwards it reports whether the
 * final scale counts as zoomed, using the 1.01 threshold.
 */
package im.app.ui.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun animateZoom(
    onZoomed: (Boolean) -> Unit,
    target: Float,
    startScale: Float,
    startOffset: Offset,
    targetOffset: Offset,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    val transition = Animatable(0f)
    transition.animateTo(1f, animationSpec = tween(220)) {
        val progress = transition.value
        scale.floatValue =
            startScale + (target - startScale) * progress
        offset.value =
            startOffset + (targetOffset - startOffset) * progress
    }
    onZoomed(target > 1.01f)
}
