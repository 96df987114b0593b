/*
 * Defers the pick until the sheet closes, so the caller sees the phrase only after the close is
 * requested.
 */
package im.app.ui.chat

import im.app.ui.components.SheetScope

// Closes the sheet, then dismisses and delivers the picked phrase.
class QuickPhraseSheetPick(private val sheet: SheetScope, private val onDismiss: () -> Unit, private val onPick: (String) -> Unit, private val value: String, private val kind: Int) : Function0<Unit> {
    /**
     * Both branches pass the same handlers and phrase; they differ only in the kind given to
     * QuickPhraseDismissAndPick.
     */
    override fun invoke() { when (kind) { 0 -> sheet.close(QuickPhraseDismissAndPick(onDismiss, onPick, value, 0)); else -> sheet.close(QuickPhraseDismissAndPick(onDismiss, onPick, value, 1)) } }
}
