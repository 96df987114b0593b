/*
 * Suspending entry effect that puts initial keyboard focus on the login form once the window can
 * take it.
 */
package im.app.ui.login

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.WindowInfo

import im.core.presentation.CardUi
import im.core.presentation.LoginMode

import kotlinx.coroutines.flow.first

class LoginEntryFocusEffect(
    val phone: String,
    val phoneFocus: FocusRequester,
    val loginMode: LoginMode,
    val passwordFocus: FocusRequester,
    val window: WindowInfo,
    val passwordState: MutableState<String>,
) {
    suspend fun invoke() {
        // Wait until the window is focused and one frame has passed before requesting focus.
        val flow = snapshotFlow { window.isWindowFocused }
        // first returns at once if the window is already focused, otherwise suspends until it is.
        flow.first { it }
        withFrameNanos { }
        // An empty phone always gets focus; password focus needs password mode, a phone CardUi
        // accepts and an empty password, else nothing is focused.
        if (phone.isEmpty()) {
            phoneFocus.requestFocus()
        } else if (loginMode == LoginMode.PASSWORD && CardUi.isPhoneValid(phone) && passwordState.value.isEmpty()) {
            passwordFocus.requestFocus()
        }
    }
}
