/*
 * Applies a captured fraction to drawing or graphics-layer properties, with the effect chosen by
 * classId.
 */
package im.app.ui.chat

import androidx.compose.ui.graphics.Color

import kotlin.Unit

class ViewerVideoLambda12(
    private val fraction: Float,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val u = Unit
        return when (classId) {
            0 -> {
                val scope = p1 as androidx.compose.ui.graphics.drawscope.DrawScope
                // Draws a 30% white track over the whole area, then a solid white bar covering
                // fraction of its width; for example, 0.25 on a 200 px area fills 50 px.
                scope.drawRect(color = Color.White.copy(alpha = 0.3f))
                scope.drawRect(
                    color = Color.White,
                    size = scope.size.copy(width = scope.size.width * fraction)
                )
                u
            }
            1 -> {
                val layer = p1 as androidx.compose.ui.graphics.GraphicsLayerScope
                layer.alpha = fraction
                u
            }
            2 -> {
                val layer = p1 as androidx.compose.ui.graphics.GraphicsLayerScope
                layer.alpha = fraction
                u
            }
            else -> {
                val layer = p1 as androidx.compose.ui.graphics.GraphicsLayerScope
                // Scale grows from 0.92 at fraction 0 to 1 at fraction 1, and alpha hits 1 near
                // fraction 0.77 and is clamped there; at 0.5 the scale is 0.96 and alpha 0.65.
                val a = 0.92f + 0.08f * fraction
                layer.scaleX = a
                layer.scaleY = a
                layer.alpha = minOf(1f, fraction * 1.3f)
                u
            }
        }
    }
}
