/*
 * Seeds the text field and its mention text together from the same draft string, so they start out
 * in step.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import im.core.presentation.MentionText

/**
 * Seed the input field and its mention text from the conversation's stored
 * draft, once: when there is a conversation and the field has not been set
 * yet. The caret is placed at the end of the draft.
 */
internal fun initDraftField(
    hasConv: Boolean,
    vm: ChatViewModel,
    field: MutableState<TextFieldValue?>,
    mentions: MutableState<MentionText?>,
) {
    if (field.value == null && hasConv) {
        val draft = vm.ui.value.conv?.draft ?: ""
        // For the draft "hi" the range is (2, 2), a collapsed selection, so the caret sits after
        // the last character.
        field.value = TextFieldValue(draft, TextRange(draft.length))
        mentions.value = MentionText(draft)
    }
}
