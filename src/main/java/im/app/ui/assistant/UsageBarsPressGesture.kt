/*
 * Handles one press by selecting the bar under the finger, waiting for release or cancel, then
 * bumping the release counter that drives the delayed clear.
 */
package im.app.ui.assistant

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** 点按：按下选中，松手后计数以触发延迟清除 */
internal suspend fun PressGestureScope.UsageBarsPressGesture(
    offset: Offset,
    pressing: MutableState<Boolean>,
    pointer: PointerInputScope,
    n: Int,
    selected: MutableIntState,
    released: MutableIntState,
) {
    pressing.value = true
    val x = offset.x
    selected.intValue =
        with(pointer) {
            val w = size.width.toFloat() - LABEL_WIDTH.toPx()
            // Each bar spans w/n pixels: w=300, n=6, x=130 gives index 2, and any x past w clamps
            // to 5.
            if (n > 0 && w > 0f) (x / (w / n)).toInt().coerceIn(0, n - 1)
            else -1
        }
    tryAwaitRelease()
    pressing.value = false
    released.intValue++
}
