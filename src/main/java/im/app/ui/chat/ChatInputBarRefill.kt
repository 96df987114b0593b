/*
 * Consumes a one-shot refill value, updating the text, the mention list and the voice toggle
 * together, and only when the field is null or blank, so typed text is never overwritten.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import im.core.presentation.MentionText

// Drop a refilled MentionText into the composer when the field is empty,
// then clear the pending refill.
internal fun chatInputBarRefill(
    refillState: MutableState<MentionText?>,
    vm: ChatViewModel,
    fieldState: MutableState<TextFieldValue?>,
    mentionsState: MutableState<MentionText>,
    voiceModeState: MutableState<Boolean>
) {
    refillState.value?.let { forwarded ->
        if (fieldState.value?.text.isNullOrBlank()) {
            val text = forwarded.text
            // Caret at the end of the text.
            fieldState.value = TextFieldValue(text, TextRange(text.length))
            mentionsState.value = forwarded
            voiceModeState.value = false
        }
        // The pending value is cleared whether or not it was applied, so a refill that arrives
        // while the field holds text is dropped rather than retried.
        vm.refill.value = null
    }
}
