/*
 * Zero-argument action built from a snapshot of the login form's values and states; which of its
 * two paths runs depends only on mode.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import im.app.AppGraph
import im.core.presentation.LoginMode
import im.core.presentation.SmsSendOutcome

import kotlinx.coroutines.CoroutineScope

class LoginSubmitAction(
    val mode: LoginMode,
    val focusRequester: FocusRequester,
    val enabled: Boolean,
    val validated: Boolean,
    val onDone: () -> Unit,
    val keyboard: SoftwareKeyboardController?,
    val text: String,
    val block: suspend (String) -> SmsSendOutcome,
    val submitBlock: (String, String, SmsSendOutcome) -> Unit,
    val errorState: MutableState<String?>,
    val scope: CoroutineScope,
    val busyState: MutableState<Boolean>,
    val graph: AppGraph,
    val passwordState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // In SMS mode submit directly; otherwise move focus to the next field.
        if (mode == LoginMode.SMS) {
            // Every captured value except focusRequester is forwarded unchanged, so enabled and
            // validated reach the submit step as they were when this object was built.
            entryStepPrimary(enabled, validated, onDone, mode, keyboard, text, block, submitBlock, errorState, scope, busyState, graph, passwordState)
        } else {
            // Nothing is submitted on this path; errorState and busyState are left as they are.
            focusRequester.requestFocus()
        }
    }
}
