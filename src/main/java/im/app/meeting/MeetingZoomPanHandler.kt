/*
 * Feeds a transform gesture into three shared float states: zoom multiplies the scale, clamped to
 * 1..4, pan moves the offset only while zoomed, and rotation is ignored.
 */
package im.app.meeting

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

/** Pinch-zoom and pan: scale stays within 1..4, and the offset resets while unzoomed. */
class MeetingZoomPanHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : (Float, Offset, Float) -> Unit {
    override fun invoke(zoom: Float, pan: Offset, rotation: Float) {
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
        // The check runs after clamping, so pinching back to the floor recenters at once; e.g.
        // scale 1.5 with zoom 0.5 clamps to 1 and zeroes both axes.
        offsetX.floatValue = if (scale.floatValue == 1f) 0f else offsetX.floatValue + pan.x
        offsetY.floatValue = if (scale.floatValue == 1f) 0f else offsetY.floatValue + pan.y
    }
}
