/*
 * Reacts to a counter rather than a boolean: any positive value means a collapse was requested,
 * and the signal is never reset here, so every call while it stays positive repeats the collapse.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Once a collapse has been signalled through [collapseSignal], close the input
 * panel and drop focus so the keyboard hides.
 */
internal fun collapseInputPanel(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    collapseSignal: State<Int>,
    inputPanel: MutableState<InputPanel>,
) {
    if (collapseSignal.value > 0) {
        inputPanel.value = InputPanel.NONE
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}
