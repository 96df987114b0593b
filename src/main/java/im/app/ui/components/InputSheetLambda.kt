/*
 * A zero-argument action whose kind picks what it does with the sheet. Kind 0 needs a String in
 * state, and kind 1 needs a List. Any other kind passes the MutableState holder on. A wrong value
 * type fails the cast with a ClassCastException when the action runs.
 */
package im.app.ui.components

import androidx.compose.runtime.MutableState
import im.app.ui.chat.ChatScreenAction85
import im.app.ui.chat.MarkdownBodyAction6

// Sheet actions: kind 0 dismisses with the trimmed text, kinds 1 and 2 close the sheet with a follow-up action.
internal class InputSheetLambda(
    private val sheet: SheetScope,
    private val state: MutableState<Any?>,
    private val callback: (Any?) -> Unit,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val rowHeight = ROW_HEIGHT
                // Trimming here means surrounding whitespace never reaches the callback. For
                // example, "  ab " arrives as "ab".
                val s = (state.value as String).trim()
                sheet.dismiss { MarkdownBodyAction6(5, s, callback)() }
            }

            1 -> {
                val items = state.value as List<*>
                val closeAction = ChatScreenAction85(callback, state, 1)
                sheet.close { closeAction() }
            }

            else -> {
                // This action receives the MutableState holder itself rather than a snapshot of
                // its value.
                val closeAction =
                    ChatScreenAction85(callback, state, 1)
                sheet.close { closeAction() }
            }
        }
    }

    /**
     * The arguments are ordered callback before state, and kind is fixed at 2, so objects built
     * this way always take the else branch.
     */
    constructor(
        sheet: SheetScope,
        callback: (Any?) -> Unit,
        state: MutableState<Any?>
    ) : this(
        sheet,
        state,
        callback,
        2
    )
}
