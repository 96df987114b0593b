/*
 * Consumes a one-shot flag that callers set to true; the next call focuses the input and raises
 * the keyboard.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * When a refocus is pending, request focus for the input field, show the
 * keyboard and clear the pending flag.
 */
internal fun refocusInput(
    refocusField: MutableState<Boolean>,
    inputFocus: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    if (refocusField.value) {
        // A failed focus request is ignored; the keyboard is shown regardless.
        runCatching { inputFocus.requestFocus() }
        keyboardController?.show()
        // Resetting makes later calls do nothing until the flag is set again.
        refocusField.value = false
    }
}
