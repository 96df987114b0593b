/*
 * Captures where a pointer gesture first touches down and stores it in a caller-owned one-element
 * array.
 */
package im.app.ui.conversations

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * 记录首次按下坐标到 [lastDown]。使用 Initial pass，在子节点处理该事件之前读取。
 */
internal suspend fun AwaitPointerEventScope.recordFirstDown(lastDown: Array<Offset>) {
    // With requireUnconsumed = false, the position is still recorded when another handler has
    // already consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Only index 0 is written, so the caller's array must have at least one slot.
    lastDown[0] = down.position
}
