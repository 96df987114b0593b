/*
 * Treats the stored message as one-shot.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts

/** Shows the message as a toast, then clears it. */
private inline fun MutableState<String?>.clearGroupMessage(text: String) {
    Toasts.show(text)
    value = null
}
