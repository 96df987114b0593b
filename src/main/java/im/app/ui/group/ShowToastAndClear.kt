/*
 * Shows the text as a toast, then resets the shared message to null.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts

suspend fun showToastAndClear(text: String, message: MutableState<String?>) {
    Toasts.show(text)
    message.value = null
}
