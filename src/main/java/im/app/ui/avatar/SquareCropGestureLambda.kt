/*
 * Handles each transform-gesture event for the square cropper. The event's zoom factor is combined
 * with the current zoom, the image point under the gesture centroid is kept fixed, and the event's
 * pan is added. The result is then clamped through `CardUi.clampPan` before both states are
 * written. The fourth argument is not used.
 */
package im.app.ui.avatar

import androidx.compose.runtime.MutableState

internal class SquareCropGestureLambda(
    private val bitmap: android.graphics.Bitmap,
    private val side: Float,
    private val viewWidth: Float,
    private val viewHeight: Float,
    private val busyState: MutableState<Boolean>,
    private val zoomState: androidx.compose.runtime.MutableFloatState,
    private val panState: MutableState<im.core.presentation.Pan>,
) : (androidx.compose.ui.geometry.Offset, androidx.compose.ui.geometry.Offset, Float, Float) -> kotlin.Unit {
    override fun invoke(
        p1: androidx.compose.ui.geometry.Offset,
        p2: androidx.compose.ui.geometry.Offset,
        p3: Float,
        p4: Float,
    ) {
        // While `busyState` is true every event is dropped, so zoom and pan stay frozen.
        if (!busyState.value) {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val base = zoomState.floatValue
            val secondPan = panState.value
            // Gesture centroid relative to the view centre.
            val mx = p1.x - viewWidth / 2f
            val my = p1.y - viewHeight / 2f
            val dx = p2.x
            val dy = p2.y
            // The factor applies to the stored zoom, and the result is capped to 1 to 4. For
            // example, base 2 with factor 3 gives 6, which becomes 4. The effective ratio `k` is
            // then 4 / 2 = 2.
            val zoom = (p3 * base).coerceIn(1f, 4f)
            val k = zoom / base
            // Zoom around the centroid, then apply the pan.
            val pan =
                im.core.presentation.Pan(
                    mx - (mx - secondPan.x) * k + dx,
                    my - (my - secondPan.y) * k + dy,
                )
            // The pan is clamped against the bitmap size, crop side and new zoom. Zoom and clamped
            // pan are then written together, so they always come from the same event.
            val clamped = im.core.presentation.CardUi.clampPan(
                bitmapWidth,
                bitmapHeight,
                side,
                zoom,
                pan,
            )
            zoomState.floatValue = zoom
            panState.value = clamped
        }
    }
}
