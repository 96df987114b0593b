/*
 * Snaps the floating window to its nearer side edge and clamps it vertically, launching the x and
 * y moves in separate coroutines; only x may animate.
 */
package im.app.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun settle(
    animate: Boolean,
    x: Animatable<Float, AnimationVector1D>,
    screenW: Int,
    margin: Int,
    y: Animatable<Float, AnimationVector1D>,
    top: Int,
    screenH: Int,
    scope: CoroutineScope,
    size: MutableState<IntSize>,
) {
    val s = size.value
    // Stick to the nearer horizontal edge and keep the window vertically on screen
    val tx = if (x.value + s.width / 2f < screenW / 2f) margin else screenW - s.width - margin
    // The floor on the upper bound keeps coerceIn's range valid when the window is taller than the
    // space below top.
    val ty = y.value.toInt().coerceIn(top, (screenH - s.height - margin).coerceAtLeast(top))
    scope.launch {
        if (animate) {
            x.animateTo(tx.toFloat())
        } else {
            x.snapTo(tx.toFloat())
        }
    }
    scope.launch { y.snapTo(ty.toFloat()) }
}
