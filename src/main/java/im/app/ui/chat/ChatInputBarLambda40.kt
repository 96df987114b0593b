/*
 * Click handler that, depending on classId, toggles the MORE panel, clears a text state, or sets a
 * Boolean flag, clearing focus from owner along the way.
 */
package im.app.ui.chat

import androidx.compose.ui.focus.FocusManager
import androidx.compose.runtime.MutableState

class ChatInputBarLambda40(val owner: FocusManager, val state: MutableState<Any?>, val classId: Int) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            // Tapping while MORE is open closes it and leaves focus alone; opening MORE clears
            // focus first.
            0 -> if (state.value == InputPanel.MORE) state.value = InputPanel.NONE else {
                owner.clearFocus()
                state.value = InputPanel.MORE
            }
            1 -> {
                state.value = ""
                owner.clearFocus()
            }
            else -> {
                // Focus is cleared before the flag is set, which is the reverse of branch 1's
                // order.
                owner.clearFocus()
                state.value = true
            }
        }
    }
}
