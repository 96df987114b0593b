/*
 * Feeds each press on the usage bars to the shared press handler, which sets the pressing,
 * selection and release states.
 */
package im.app.ui.assistant

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.UsageBarsTapGesture(
    pressing: MutableState<Boolean>,
    n: Int,
    selected: MutableIntState,
    released: MutableIntState,
) {
    // Kept so the handler can read size and convert dp.
    val pointer = this
    detectTapGestures(
        onPress = { offset ->
            UsageBarsPressGesture(offset, pressing, pointer, n, selected, released)
        }
    )
}
