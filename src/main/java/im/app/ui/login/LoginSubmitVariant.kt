/*
 * Zero-argument action that forwards its captured login values and states to
 * FileHash.entryStepPrimary, letting that call decide what happens for the given mode.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import im.app.AppGraph
import im.core.presentation.LoginMode
import im.core.presentation.SmsSendOutcome

import kotlinx.coroutines.CoroutineScope

class LoginSubmitVariant(
    val enabled: Boolean,
    val validated: Boolean,
    val onDone: () -> Unit,
    val mode: LoginMode,
    val keyboard: SoftwareKeyboardController?,
    val text: String,
    val block: suspend (String) -> SmsSendOutcome,
    val submitBlock: (String, String, SmsSendOutcome) -> Unit,
    val errorState: MutableState<String?>,
    val scope: CoroutineScope,
    val busyState: MutableState<Boolean>,
    val graph: AppGraph,
    val passwordState: MutableState<String>,
    val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Both branches pass identical arguments, so classId does not change the call; unlike
        // LoginSubmitAction, mode is never checked here and no focus is moved.
        when (classId) {
            0 -> entryStepPrimary(enabled, validated, onDone, mode, keyboard, text, block, submitBlock, errorState, scope, busyState, graph, passwordState)
            else -> entryStepPrimary(enabled, validated, onDone, mode, keyboard, text, block, submitBlock, errorState, scope, busyState, graph, passwordState)
        }
    }
}
