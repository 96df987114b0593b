/*
 * Draws one timeline segment: a 1.5dp line through the horizontal center, and a 4dp dot centered
 * half a caption line height below the top.
 */
package im.app.ui.assistant

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.geometry.Offset
import im.app.ui.theme.ImType

class AssistantDrawLambda(
    private val lineColor: Color,
    private val dotColor: Color,
    private val fromTop: Boolean,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        val dotRadius = with(drawScope) { ImType.caption.lineHeight.toPx() } / 2f
        val centerX = drawScope.size.width / 2f
        // With fromTop the line runs from the dot down to the bottom edge; otherwise it runs from
        // the top edge down to the dot. For example, a 16px caption line gives 8px to height, or 0
        // to 8px.
        val lineTop = if (this.fromTop) dotRadius else 0f
        val lineBottom = if (this.fromTop) drawScope.size.height else dotRadius
        drawScope.drawLine(
            color = lineColor,
            start = Offset(centerX, lineTop),
            end = Offset(centerX, lineBottom),
            strokeWidth = with(drawScope) { 1.5.dp.toPx() },
        )
        drawScope.drawCircle(
            color = dotColor,
            radius = with(drawScope) { 4.dp.toPx() },
            center = Offset(centerX, dotRadius),
        )
    }
}
