/*
 * Handles each edit of the chat composer. An edit that cuts into an EmojiFaces code is first
 * widened to cover the whole code. OrgTree then reconciles the mention list with the new text, and
 * both states are stored. Finally the member picker or quick-phrase handling starts when the edit
 * typed a single '@' or '#'. prev is the field's stored text from before the edit, so it must be
 * read before fieldState is written.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import im.core.presentation.EmojiFaces
import im.core.presentation.MentionText
import im.core.presentation.OrgTree
import im.core.presentation.QuickPhrases

internal class ChatInputBarOnValueChange(private val isGroup: Boolean, private val vm: ChatViewModel, private val focusManager: FocusManager, private val fieldState: MutableState<TextFieldValue?>, private val mentionsState: MutableState<MentionText>, private val pickerState: MutableState<Boolean>, private val hashAtState: MutableIntState) : (TextFieldValue) -> Unit {
    @Suppress("AssignedValueIsNeverRead")
    override fun invoke(value: TextFieldValue) {
            var value = value
var prev = fieldState.value?.text.orEmpty()
var (next, cur) = value.annotatedString.let { annotated -> annotated.text to value.selection.end }
// An edit that cuts into an EmojiFaces code removes that whole code and keeps
// the inserted text, so no fragment of the code is left behind.
if (prev != next && '[' in prev) {
val delta = prev.length - next.length
// In the fast path, a pure deletion ends at the caret; for prev "ab[x]c", next "ab[c" and cur 3,
// start is 3 and end is 1, so the removed span of prev is 3..5.
val (start, end) = if (delta > 0 && cur in 0..next.length && prev.startsWith(next.substring(0, cur)) && prev.endsWith(next.substring(cur))) cur to next.length - cur
else {
    // Lengths of the unchanged prefix and suffix.
    val min = minOf(prev.length, next.length)
    var p = 0
    while (p < min && prev[p] == next[p]) p++
    var q = 0
    // q is capped at min - p, so prefix and suffix never overlap in the shorter string.
    while (q < min - p && prev[prev.length - 1 - q] == next[next.length - 1 - q]) q++
    p to q
}
var (s, e, hit) = Triple(start, prev.length - end, false)
// A pure insertion gives s == e and is never widened.
if (e > s) {
val spanEnd = prev.length - end
    EmojiFaces.find(prev).forEach { hit2 ->
        if (hit2.end > start && hit2.start < spanEnd && (hit2.start < start || hit2.end > spanEnd)) {
        s = minOf(s, hit2.start)
        e = maxOf(e, hit2.end)
        hit = true
    } }
    if (hit) {
    val hitText = next.substring(start, next.length - end)
    next = prev.substring(0, s) + hitText + prev.substring(e)
    cur = s + hitText.length
}
}
// The value is rebuilt only when the text changed, so an unaffected edit keeps its original
// selection and annotations.
if (next != value.annotatedString.text) value = TextFieldValue(next, TextRange(cur))
}


            // Reconcile the mentions with the edited text.
            val placeholders = mentionsState.value.copy(text = prev)
val cursorBefore = value.annotatedString.text

            val placeholders2 = value
val cursorBefore2 = placeholders2.selection.end
            var (reconciled, cursor2) = OrgTree.onTextChanged(placeholders, cursorBefore, cursorBefore2)
            // In groups, recognize @mentions in the text. The field value is rebuilt
            // only when the stored text differs from the edited text.
            reconciled = if (isGroup && '@' in reconciled.text) OrgTree.recognize(reconciled, vm.mentionTokens()) else reconciled

mentionsState.value = reconciled
            fieldState.value = if (reconciled.text != cursorBefore) TextFieldValue(reconciled.text, TextRange(cursor2)) else placeholders2
            // In groups, open the member picker when an @ that begins a new word is typed.
            if (isGroup && cursorBefore.length == prev.length + 1 && cursorBefore2 in 1..cursorBefore.length && cursorBefore[cursorBefore2 - 1] == '@' && cursorBefore.removeRange(cursorBefore2 - 1, cursorBefore2).toString() == prev && (cursorBefore2 == 1 || cursorBefore[cursorBefore2 - 2].code >= 128 || !cursorBefore[cursorBefore2 - 2].isLetterOrDigit())) {
                focusManager.clearFocus()
                pickerState.value = true
                // Returning here skips the '#' check for this edit.
                return
            }

            // Open the quick-phrase sheet when a '#' at the start of a word is typed,
            // remembering the position of the '#'.
            val phrases = QuickPhrases
            if (cursorBefore.length == prev.length + 1 && cursorBefore2 in 1..cursorBefore.length && cursorBefore[cursorBefore2 - 1] == '#' && cursorBefore.removeRange(cursorBefore2 - 1, cursorBefore2).toString() == prev && (cursorBefore2 == 1 || cursorBefore[cursorBefore2 - 2].isWhitespace())) {
                focusManager.clearFocus()
                // No sheet state is set here; focus is cleared and the '#' index is stored, for
                // example 3 when '#' is typed after "hi ".
                hashAtState.intValue = cursorBefore2 - 1
            }
    }
}
