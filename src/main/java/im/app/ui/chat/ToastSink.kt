/*
 * Shows non-empty messages as toasts and also acts as a popup position provider.
 */
package im.app.ui.chat

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import im.app.ui.components.Toasts

object ToastSink : PopupPositionProvider {
    /**
     * Null and empty strings are dropped, but a string of only spaces is still shown.
     */
    @JvmStatic fun setValue(message: String?) { if (!message.isNullOrEmpty()) Toasts.show(message) }
    /**
     * Returns the origin whatever the anchor bounds, window size or content size are.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset { return IntOffset.Zero }
}

/** Lets callers write `notice.value = text`; reading gives null, since shown toasts are not kept. */
var ToastSink.value: String?
    get() = null
    set(message) = ToastSink.setValue(message)
