/*
 * A suspend handler meant for a pointer-input block on the dialog scrim. It turns taps into the
 * outside-click action. It passes the MutableState holder for onDismiss rather than a fixed
 * lambda.
 */
package im.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.geometry.Offset

// Scrim tap handling: a tap goes to the outside-click action built from
// currentOnDismiss and dismissOnClickOutside.
internal class ScrimDialogTapHandler
    (
    private val dismissOnClickOutside: Boolean,
    private val currentOnDismiss: MutableState<() -> Unit>
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        val tapAction: (Offset) -> Unit = { if (dismissOnClickOutside) currentOnDismiss.value() }
        // detectTapGestures keeps listening until the surrounding coroutine is cancelled.
        scope.detectTapGestures(onTap = tapAction)
    }
}
