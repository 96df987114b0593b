/*
 * Shows content as a floating box the user can drag inside the parent, placed by two Animatable
 * pixel offsets. Drag steps move the offsets directly. When a drag ends, and whenever the box's
 * size changes, settle picks the nearer side edge, clamps the vertical position, stores both
 * values in FloatPosition.x and FloatPosition.y and moves there. The starting position is read from those same
 * fields.
 */
package im.app.call

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** 应用内悬浮窗：可拖动，松手后吸附到左右边缘；位置记在 FloatPosition.x / FloatPosition.y，下次沿用。点击触发 [onTap]。*/
@Composable
fun BoxScope.FloatInApp(
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Pixel bounds of the parent, used by settle to compute the edge targets.
        val maxW = constraints.maxWidth
        val maxH = constraints.maxHeight
        val margin = with(density) { FLOAT_MARGIN.roundToPx() }
        val firstTop = with(density) { FLOAT_FIRST_TOP.roundToPx() }
        val x = remember { Animatable(FloatPosition.x.toFloat()) }
        // y 为负表示尚未记录过位置，用首次默认顶部距离
        val y = remember { Animatable((FloatPosition.y.takeIf { it >= 0 } ?: firstTop).toFloat()) }
        // Stays Zero until the first measure, and settle does nothing until then because it needs
        // the box size.
        var sized by remember { mutableStateOf(IntSize.Zero) }

        // 吸附到较近的左右边缘，纵向限制在上下边界内，并记住位置
        fun settle(animate: Boolean) {
            if (sized == IntSize.Zero) return
            val cx = x.value.roundToInt()
            val w = sized.width
            // Compares the box centre with the parent's centre. With maxW 1000 and width 200, x
            // 250 gives centre 350 and goes left to margin, while x 400 gives centre 500 and goes
            // right to 800 minus margin. coerceAtLeast keeps a box wider than the parent at
            // margin.
            val targetX = if (w / 2 + cx < maxW / 2) margin else (maxW - w - margin).coerceAtLeast(margin)
            val cy = y.value.roundToInt()
            val bottomBound = maxH - margin - sized.height
            // When the box is taller than the free space, the lower bound falls back to margin, so
            // coerceIn never gets an empty range.
            val targetY = cy.coerceIn(margin, bottomBound.coerceAtLeast(margin))
            FloatPosition.x = targetX
            FloatPosition.y = targetY
            scope.launch {
                if (animate) x.animateTo(targetX.toFloat()) else x.snapTo(targetX.toFloat())
            }
            scope.launch { y.animateTo(targetY.toFloat()) }
        }

        Box(
            Modifier.offset { IntOffset(x.value.roundToInt(), y.value.roundToInt()) }
                .onSizeChanged {
                    sized = it
                    // Settles again without a horizontal animation after each size change, so a
                    // resized box stays on an edge.
                    settle(false)
                }
                .pointerInput(maxW, maxH, margin) {
                    detectDragGestures(onDragEnd = { settle(true) }) { change, drag ->
                        change.consume()
                        // snapTo is a suspend function, so each drag step launches a coroutine
                        // that shifts both offsets by the drag delta.
                        scope.launch {
                            x.snapTo(x.value + drag.x)
                            y.snapTo(y.value + drag.y)
                        }
                    }
                }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onTap() },
                )
        ) {
            content()
        }
    }
}

/** Where the in-app float last settled, in pixels; y < 0 until it settled once. Kept for the process. */
internal object FloatPosition {
    @JvmField var x = 0
    @JvmField var y = -1
}
