/*
 * Maps taps on one emoji cell to a preview flag and a pick callback.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.emojiCellTapGestures(
    preview: MutableState<Boolean>,
    e: String,
    pick: MutableState<(String) -> Unit>,
) {
    detectTapGestures(
        onLongPress = { preview.value = true },
        onPress = {
            tryAwaitRelease()
            preview.value = false
        },
        onTap = { pick.value(e) },
    )
}
