/*
 * Serves two roles over the same scale and translation states, picked by classId: copying them
 * into a graphics layer, or toggling zoom on a tap. Since both read the same state objects, a
 * toggle made through one instance shows up in the layer set by another instance built over those
 * states.
 */
package im.app.meeting

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Shared by the tile's graphics layer (classId 0) and its double-tap zoom toggle (any other classId). */
class MeetingTileLayerAction(
    private val scale: MutableFloatState,
    private val translationX: MutableFloatState,
    private val translationY: MutableFloatState,
    private val classId: Int,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?): Unit = when (classId) {
        // The cast throws if classId 0 gets anything but a graphics layer scope; other ids
        // likewise need an Offset.
        0 -> invokeCaptureTileTransform(p1 as GraphicsLayerScope)
        else -> invokeRememberedTileGesture(p1 as Offset)
    }

    private fun invokeRememberedTileGesture(
        point: Offset,
    ) {
        // Any scale above 1, such as a pinched 3.5, drops to 1, while exactly 1 goes to 2;
        // translation resets either way, so the tapped point is never used.
        scale.floatValue = if (scale.floatValue > 1f) 1f else 2f
        translationX.floatValue = 0f
        translationY.floatValue = 0f
    }

    private fun invokeCaptureTileTransform(
        capturedGraphicsLayer: GraphicsLayerScope,
    ) {
        capturedGraphicsLayer.scaleX = scale.floatValue
        capturedGraphicsLayer.scaleY = scale.floatValue
        capturedGraphicsLayer.translationX = translationX.floatValue
        capturedGraphicsLayer.translationY = translationY.floatValue
    }
}
