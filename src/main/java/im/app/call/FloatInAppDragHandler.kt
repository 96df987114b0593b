/*
 * Turns drag gestures on the floating window into position changes. During a drag, each delta is
 * snapped onto the x and y Animatables so the window follows the finger. When the drag ends or is
 * cancelled, settle from FloatInAppSettleAnimate.kt moves the window to a side edge.
 */
package im.app.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.inAppDragHandler(
    x: Animatable<Float, AnimationVector1D>,
    screenW: Int,
    margin: Int,
    y: Animatable<Float, AnimationVector1D>,
    top: Int,
    screenH: Int,
    scope: CoroutineScope,
    size: MutableState<IntSize>,
) {
    // End and cancel share one path, so an interrupted drag still gets settled instead of leaving
    // the window where the finger left it.
    detectDragGestures(
        onDragEnd = { settle(true, x, screenW, margin, y, top, screenH, scope, size) },
        onDragCancel = { settle(true, x, screenW, margin, y, top, screenH, scope, size) },
        onDrag = { change, dragAmount ->
            change.consume()
            // Follow the finger without animation while dragging
            scope.launch {
                x.snapTo(x.value + dragAmount.x)
                y.snapTo(y.value + dragAmount.y)
            }
        },
    )
}
