/*
 * Dismisses the sheet on a scrim tap only when scrim dismissal is enabled and the cancelable state
 * is currently true.
 */
package im.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ScrimTapGestureHandler(
    private val dismissOnScrim: Boolean,
    private val sheetScope: ImBottomSheetScope,
    private val cancelableState: MutableState<Boolean>,
) {
    suspend fun run(pointerScope: PointerInputScope) {
        pointerScope.detectTapGestures(onTap = {
            if (dismissOnScrim && cancelableState.value) sheetScope.dismiss()
        })
    }
}
