/*
 * Acts as either a shutter draw lambda or a graphics-layer lambda, picked by the constructor
 * through classId; invoke casts its target and the shared Any? fields back to the types that
 * constructor stored.
 */
package im.app.ui.media

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import im.app.ui.chat.DismissDrag
import im.app.ui.chat.ZoomState
import im.app.ui.theme.ImColors

/**
 * 拍摄页的绘制回调：0 画快门圆环和录制进度弧；其余按缩放状态与拖拽偏移变换图层。
 */
class CameraCaptureLayers private constructor(
    private val classId: Int,
    private val flag: Boolean,
    private val factor: Float,
    private val colorsOrDrag: Any?,
    private val state: Any?,
) : Function1<Any, Unit> {
    
    override fun invoke(target: Any) {
        when (classId) {
            0 -> {
                drawShutterRing(target as DrawScope)
            }
            
            else -> {
                applyTransform(target as GraphicsLayerScope)
            }
        }
    }
    
    
    /** 快门圆环：线宽按缩放比例换算；录制中圆环变暗，并按进度从顶部画弧。 */
    private fun drawShutterRing(scope: DrawScope) {
        // Example: 4 dp at 3 px per dp is 12 px, and a state value of 2 makes the stroke 6 px.
        val strokePx = with(scope) { 4.dp.toPx() } / ((state as State<*>).value as Number).toFloat()
        
        // The stroke is centred on its path, so insetting by half of it keeps the ring inside the
        // bounds; the arc uses the same inset through topLeft and the shrunken size.
        val pad = strokePx / 2
        scope.drawCircle(Color.White.copy(alpha = if (flag) 0.55f else 1f), radius = scope.size.minDimension / 2 - pad, style = Stroke(strokePx))
        // The arc is drawn only while flag is set and progress is positive; a factor of 0.25
        // sweeps 90 degrees clockwise from the top.
        if (flag && factor > 0f) {
            scope.drawArc(
                color = (colorsOrDrag as ImColors).accent,
                startAngle = -90f,
                sweepAngle = 360f * factor,
                useCenter = false,
                topLeft = Offset(pad, pad),
                size = Size(scope.size.width - strokePx, scope.size.height - strokePx),
                style = Stroke(strokePx),
            )
        }
    }
    
    
    /**
     * 按 [ZoomState] 的缩放与偏移（乘以 [factor]）设置图层；启用时再叠加拖拽偏移。
     */
    private fun applyTransform(scope: GraphicsLayerScope) {
        val dragOffset = if (flag) (colorsOrDrag as DismissDrag).offset else Offset.Zero
        val zoom = state as ZoomState
        scope.scaleX = zoom.scale * factor
        scope.scaleY = zoom.scale * factor
        // The drag offset is added unscaled, while the zoom offset is multiplied by factor.
        scope.translationX = dragOffset.x + zoom.offset.x * factor
        scope.translationY = dragOffset.y + zoom.offset.y * factor
    }
    
    constructor(flag: Boolean, factor: Float, colors: ImColors, state: State<Float>) : this(0, flag, factor, colors, state)
    
    constructor(flag: Boolean, drag: DismissDrag, state: ZoomState, factor: Float) : this(1, flag, factor, drag, state)
}
