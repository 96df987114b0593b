/*
 * Draws a dashed rounded-rectangle outline in the captured colour `f$0`, with corner radius `f$1`
 * and stroke width `f$2`. Each size is converted to pixels through the DrawScope's density before
 * drawing.
 */
package im.app.ui.components

import androidx.compose.ui.graphics.AndroidPathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import android.graphics.DashPathEffect

import coil3.util.UtilsKt

class ComponentsLambda30(
    @JvmField val `f$0`: Long,
    @JvmField val `f$1`: Float,
    @JvmField val `f$2`: Float
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        val drawScope = obj as DrawScope
        val px = drawScope.toPx_0680j_4(`f$1`)
        // The same pixel value is used for both axes, so the corners are circular. At density 2,
        // an `f$1` of 8 gives a 16px radius.
        val cornerRadius = UtilsKt.CornerRadius(px, px)
        val px2 = drawScope.toPx_0680j_4(`f$2`)
        val px3 = drawScope.toPx_0680j_4(4.0f)
        val px4 = drawScope.toPx_0680j_4(3.0f)
        // Dashed outline: 4dp dashes with 3dp gaps.
        val dashPathEffect = DashPathEffect(floatArrayOf(px3, px4), 0.0f)
        val stroke = Stroke(px2, 0.0f, 0, 0, AndroidPathEffect(dashPathEffect), 14)
        DrawScope.`drawRoundRect_u_Aw5IA$default`(drawScope, `f$0`, 0L, 0L, cornerRadius, stroke, 230)
        return Unit
    }
}
