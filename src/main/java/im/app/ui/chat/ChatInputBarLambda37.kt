/*
 * Callback over three untyped states whose roles depend on classId: it handles focus changes, a
 * clear-option choice, or a new selection set.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import im.core.presentation.WorkStatuses

class ChatInputBarLambda37(val first: MutableState<Any?>, val second: MutableState<Any?>, val third: MutableState<Any?>, val classId: Int) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                val state = p1 as FocusState
                first.value = state.isFocused
                // When focus is gained while a panel is open, the panel closes and third is set to
                // true. When focus is lost, only first changes.
                if (state.isFocused && second.value != InputPanel.NONE) {
                    second.value = InputPanel.NONE
                    third.value = true
                }
            }
            1 -> {
                val option = p1 as WorkStatuses.ClearOption
                first.value = false
                // CUSTOM sets second to true instead of storing the option, so third keeps its
                // earlier value.
                if (option == WorkStatuses.ClearOption.CUSTOM) second.value = true else third.value = option
            }
            else -> {
                val set = p1 as Set<*>
                first.value = set
                second.value = false
                // A non-empty set leaves third unchanged.
                if (set.isEmpty()) third.value = true
            }
        }
    }
}
