/*
 * Adds the components of a drag Offset to the current values of the two axis animatables.
 */
package im.app.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

// Shifts the floating window by the drag delta, first horizontally, then vertically.
suspend fun applyDrag(x: Animatable<Float, AnimationVector1D>, drag: Offset, y: Animatable<Float, AnimationVector1D>) {
    // No clamping happens here, so the sums can fall outside the window bounds.
    x.snapTo(x.value + drag.x)
    y.snapTo(y.value + drag.y)
}
