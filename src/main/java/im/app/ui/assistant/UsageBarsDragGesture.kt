/*
 * Follows a horizontal drag across the usage bars, reselecting the bar under the finger on start
 * and on each move; ending or cancelling clears pressing and bumps the release counter for the
 * delayed clear.
 */
package im.app.ui.assistant

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** 按横坐标换算选中的柱序号，无可用宽度时为 -1 */
internal fun usageBarsPick(
    pointer: PointerInputScope,
    n: Int,
    selected: MutableIntState,
    x: Float,
) {
    selected.intValue =
        with(pointer) {
            val w = size.width.toFloat() - LABEL_WIDTH.toPx()
            // Same mapping as a press: x is divided by the bar width w/n and clamped, so overshoot
            // picks an edge bar.
            if (n > 0 && w > 0f) (x / (w / n)).toInt().coerceIn(0, n - 1)
            else -1
        }
}

internal suspend fun PointerInputScope.UsageBarsDragGesture(
    pressing: MutableState<Boolean>,
    n: Int,
    selected: MutableIntState,
    released: MutableIntState,
) {
    val pointer = this
    detectHorizontalDragGestures(
        onDragStart = { offset ->
            pressing.value = true
            usageBarsPick(pointer, n, selected, offset.x)
        },
        onDragEnd = {
            pressing.value = false
            released.intValue++
        },
        onDragCancel = {
            pressing.value = false
            released.intValue++
        },
        onHorizontalDrag = { change, _ ->
            usageBarsPick(pointer, n, selected, change.position.x)
        },
    )
}
