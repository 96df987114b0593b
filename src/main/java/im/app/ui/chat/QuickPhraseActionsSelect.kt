/*
 * Writes the stored index into the shared actionsFor state, replacing any earlier value, whatever
 * kind is.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState

class QuickPhraseActionsSelect(private val index: Int, private val actionsFor: MutableState<Int?>, private val kind: Int) : Function0<Unit> {
    override fun invoke() { when (kind) { 0 -> { actionsFor.value = index }; else -> { actionsFor.value = index } } }
}
