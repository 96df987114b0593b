/*
 * Draws a dashed rounded-rectangle outline in the captured colour `f$0`, with corner radius `f$1`
 * and stroke width `f$2`. Each size is converted to pixels through the DrawScope's density before
 * drawing.
 */
package im.app.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

class ComponentsLambda30(
    @JvmField val `f$0`: Long,
    @JvmField val `f$1`: Float,
    @JvmField val `f$2`: Float
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        val drawScope = obj as DrawScope
        val px = with(drawScope) { `f$1`.dp.toPx() }
        // The same pixel value is used for both axes, so the corners are circular. At density 2,
        // an `f$1` of 8 gives a 16px radius.
        val cornerRadius = CornerRadius(px, px)
        val px2 = with(drawScope) { `f$2`.dp.toPx() }
        val px3 = with(drawScope) { 4.0f.dp.toPx() }
        val px4 = with(drawScope) { 3.0f.dp.toPx() }
        // Dashed outline: 4dp dashes with 3dp gaps.
        val stroke = Stroke(px2, pathEffect = PathEffect.dashPathEffect(floatArrayOf(px3, px4), 0.0f))
        drawScope.drawRoundRect(Color(`f$0`.toULong()), cornerRadius = cornerRadius, style = stroke)
        return Unit
    }
}
