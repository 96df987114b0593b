/*
 * Builds a chat-bubble outline as the union of a rounded-rectangle body and a triangular tail with
 * a softened tip. All sizes come from BUBBLE_TAIL_WIDTH, TAIL_HEIGHT and BUBBLE_RADIUS converted
 * with the given density, and the tail is mirrored by a sign factor.
 */
package im.app.ui.chat

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity

/* Tail and size geometry for the chat bubble. */
val BUBBLE_FILE_WIDTH = 240.dp
val BUBBLE_RADIUS = 4.dp
val BUBBLE_TAIL_WIDTH = 6.dp
val BUBBLE_TEXT_MAX_WIDTH = 232.dp
val TAIL_AT_AVATAR_BOTTOM = 17.dp
val TAIL_AT_AVATAR_CENTER = 18.dp
val TAIL_HEIGHT = 10.dp

/** Widens the bubble with the font scale, but never shrinks it below the given width. */
@Composable
fun bubbleWidth(width: Dp): Dp {
    val fontScale = LocalDensity.current.fontScale
    // Example: 232 at font scale 1.3 gives 301.6, while at 0.85 the factor is clamped to 1,
    // giving 232.
    return width * (if (fontScale < 1.0f) 1.0f else fontScale)
}

/**
 * 气泡形状：圆角矩形主体与一侧的尖角合并而成。
 *
 * @param tailCenter 尖角中心的 y 值 (dp)，会被限制在上下圆角之间
 * @param tailOnStart 尖角是否位于矩形的左侧
 */
internal class BubbleShape(
    private val tailCenter: Dp,
    private val tailOnStart: Boolean,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val tailWidth = with(density) { BUBBLE_TAIL_WIDTH.toPx() }   // 尖角伸出的宽度
        val tailHalf = with(density) { TAIL_HEIGHT.toPx() / 2f }
        // The corner is capped at half the height, so radius 12px with height 20px gives 10px. The
        // centerY upper bound is floored at corner + tailHalf so coerceIn never receives an
        // inverted range, which would throw.
        val corner = with(density) { BUBBLE_RADIUS.toPx() }.coerceAtMost((size.height / 2f).coerceAtLeast(0f))

        // 尖角中心限制在上下圆角之间；气泡太矮时贴住上沿
        val centerY = with(density) { tailCenter.toPx() }
            .coerceIn(corner + tailHalf, (size.height - corner - tailHalf).coerceAtLeast(corner + tailHalf))

        // 圆角矩形主体, 在尖角一侧让出 tailWidth
        val bodyLeft = if (tailOnStart) tailWidth else 0f
        // The tail's side of the body gives up tailWidth, so body plus tail spans exactly
        // size.width.
        val bodyRight = if (tailOnStart) size.width else size.width - tailWidth
        val rounded = Path().apply {
            addRoundRect(RoundRect(bodyLeft, 0f, bodyRight, size.height, CornerRadius(corner, corner)))
        }

        // 尖角贴着的主体边缘, 以及尖角伸出的方向
        val edgeX = if (tailOnStart) bodyLeft else bodyRight
        // Every x offset below is multiplied by dir, so one path description draws the tail on
        // either side.
        val dir = if (tailOnStart) -1f else 1f
        // 尖角顶点 x
        val apexX = if (tailOnStart) bodyLeft - tailWidth else bodyRight + tailWidth
        // 尖角上下沿 y
        val top = centerY - tailHalf
        val bottom = centerY + tailHalf

        // 尖角：从主体内 2px 处起笔, 顶点前 1dp 处用二次曲线收圆
        val pxlStroke = with(density) { 1.dp.toPx() } // 1dp 换算成像素
        val pxlTailStroke = tailWidth - pxlStroke // 曲线起点离主体边缘的距离
        val apexTxAimSlope = tailHalf / tailWidth // 尖角斜边的斜率
        // The first leg stays on the line from (edgeX, top) to the apex. For example, tailHalf 6
        // and tailWidth 8 give slope 0.75, so 1px short of the apex, y is centerY - 0.75.
        val apexTxAimSlopeOffset = pxlStroke * apexTxAimSlope
        val tail = Path().apply {
            // The overlap into the body keeps the union free of a seam along edgeX.
            moveTo(edgeX - 2f * dir, top)
            lineTo(edgeX, top)
            lineTo(edgeX + pxlTailStroke * dir, centerY - apexTxAimSlopeOffset) // 上斜边
            // The control point is the apex itself, so the curve rounds the tip without touching
            // it.
            quadraticTo(apexX, centerY, edgeX + pxlTailStroke * dir, centerY + apexTxAimSlopeOffset) // 顶点圆角
            lineTo(edgeX, bottom)
            lineTo(edgeX - 2f * dir, bottom)
            close()
        }

        // 主体与尖角取并集
        val body = Path.combine(PathOperation.Union, rounded, tail)
        return Outline.Generic(body)
    }
}
