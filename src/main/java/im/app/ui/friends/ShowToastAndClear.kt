/*
 * Shows the toast, then nulls message so the pending text is consumed.
 */
package im.app.ui.friends

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts

/** 弹出 toast 后清空待显示的消息。 */
fun showToastAndClear(text: String, message: MutableState<String?>) {
    Toasts.show(text)
    message.value = null
}
