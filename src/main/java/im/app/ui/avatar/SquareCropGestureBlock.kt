/*
 * Connects `detectTransformGestures` to a `SquareCropGestureLambda` built from the same captured
 * bitmap, sizes and states. The bitmap, side and view sizes are fixed per instance, so a change to
 * any of them needs a new block for gestures to use the new values.
 */
package im.app.ui.avatar

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState

internal class SquareCropGestureBlock(
    private val bitmap: android.graphics.Bitmap,
    private val side: Float,
    private val viewWidth: Float,
    private val viewHeight: Float,
    private val busyState: MutableState<Boolean>,
    private val zoomState: androidx.compose.runtime.MutableFloatState,
    private val panState: MutableState<im.core.presentation.Pan>,
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> kotlin.Unit {
    /**
     * `detectTransformGestures` keeps suspending while pointer input is active, so this block
     * stays alive for the lifetime of that input scope.
     */
    override suspend fun invoke(
        p1: androidx.compose.ui.input.pointer.PointerInputScope,
    ) =
        p1.detectTransformGestures(
            onGesture =
                SquareCropGestureLambda(
                    bitmap,
                    side,
                    viewWidth,
                    viewHeight,
                    busyState,
                    zoomState,
                    panState,
                ),
        )
}
