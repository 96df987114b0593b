/*
 * A suspend pointer-input handler for the dialog body that sends every tap to one fixed action.
 */
package im.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import im.app.ui.chat.ChatScreenAction12

// Tap handling for the dialog body: taps go to a fixed tap action.
internal class ScrimDialogSimpleTapHandler() :
    suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // The action carries no dialog state, so every body tap behaves the same.
        val tapAction = ChatScreenAction12(14)
        scope.detectTapGestures(onTap = { tapAction(it) })

    }

}
