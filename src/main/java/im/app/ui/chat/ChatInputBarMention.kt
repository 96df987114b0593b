/*
 * Consumes a one-shot mention request: OrgTree.insert places the candidate in the current mention
 * list and returns the new text and caret, and the composer is then switched back to text input
 * with focus requested.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import im.core.presentation.MentionCandidates
import im.core.presentation.MentionText
import im.core.presentation.OrgTree

// Insert the picked candidate as a mention at the caret of the composer.
internal fun chatInputBarMention(
    mentionRequestState: MutableState<MentionCandidates.Candidate?>,
    vm: ChatViewModel,
    fieldState: MutableState<TextFieldValue?>,
    mentionsState: MutableState<MentionText>,
    voiceModeState: MutableState<Boolean>,
    panelState: MutableState<InputPanel>,
    refocusState: MutableState<Boolean>
) {
    mentionRequestState.value?.let { candidate ->
        // Fall back to an empty field value when none is set.
        val msg = fieldState.value ?: TextFieldValue("", TextRange.Zero)
        val placeholders = mentionsState.value
            .copy(text = msg.text)
        // Selection end serves as the caret, so with 2..5 selected the mention goes in at 5 and
        // the selected text is kept.
        val at = msg.selection.end
        val (mentioned, cursor) = OrgTree.insert(placeholders, at, candidate.userId, candidate.name)
        mentionsState.value = mentioned
        fieldState.value = TextFieldValue(mentioned.text, TextRange(cursor))
        // Show the text composer again and request focus for it.
        voiceModeState.value = false
        panelState.value = InputPanel.NONE
        refocusState.value = true
        // Clearing the request keeps the same candidate from being inserted again.
        vm.mentionRequest.value = null
    }
}
