/*
 * Suspending handler that shows a toast and then clears forgotState.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts

class LoginForgotHint(
    val forgotState: MutableState<Boolean>,
) {
    suspend fun invoke() {
        Toasts.show("\u53ef\u4ee5\u6539\u7528\u77ed\u4fe1\u9a8c\u8bc1\u7801\u767b\u5f55\uff1b\u9700\u8981\u91cd\u7f6e\u5bc6\u7801\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6216\u4eba\u4e8b")
        // Cleared only after show returns, so the flag stays true while the toast call is
        // suspended.
        forgotState.value = false
    }
}
