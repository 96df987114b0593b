/*
 * Derives the view model's expanded flag from focus and panel state, so it needs calling again
 * whenever either of them changes.
 */
package im.app.ui.chat

import androidx.compose.runtime.State

/** The input area is "expanded" when it holds keyboard focus or a panel is open. */
internal fun updateInputExpanded(vm: ChatViewModel, inputFocused: State<Boolean>, inputPanel: State<InputPanel>) {
    vm.inputExpanded.value = inputFocused.value || inputPanel.value != InputPanel.NONE
}
