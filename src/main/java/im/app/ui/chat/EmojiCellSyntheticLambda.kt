/*
 * Builds tap handlers of type (Offset) -> Unit that ignore the tap position. The emoji handler
 * reads the callback state at tap time, so a callback swapped in later is the one invoked.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import im.core.presentation.ViewerImage

/** Tap handler for an emoji cell: passes [s] to the current pick callback. */
internal fun emojiCell(
    s: String,
    emojiCallbackState: MutableState<(String) -> Unit>,
): (Offset) -> Unit = { _ ->
    emojiCallbackState.value.invoke(s)
}

/** Tap handler that opens [s] in the image viewer when it is not empty. */
internal fun openViewer(
    s: String,
    viewerState: MutableState<ViewerImage?>,
): (Offset) -> Unit = { _ ->
    if (s.isNotEmpty()) {
        // This replaces any image already in the viewer state with one built from s.
        viewerState.value = ViewerImage(0L, 0L, s)
    }
}
