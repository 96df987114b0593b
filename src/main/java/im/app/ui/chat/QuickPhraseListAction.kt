/*
 * Click handler for the phrase list, using one shared MutableState that holds either a dialog flag
 * or a set of selected cids.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.migrate.MigrateController
import im.app.ui.components.Toasts
import im.core.presentation.QuickPhrases

// kind 0: opens the add dialog unless the limit is reached; otherwise toggles select-all.
class QuickPhraseListAction(private val kind: Int, private val state: MutableState<Any?>, private val list: List<MigrateController.ConvOption>) : Function0<Unit> {
    /**
     * With 20 or more items, kind 0 shows a toast and leaves state alone. Otherwise state must
     * hold a Set<Long>, or the cast throws. With 3 items and 3 selected, the selection clears;
     * with 2 selected, all 3 cids become selected.
     */
    override fun invoke() { when (kind) { 0 -> { val raw = QuickPhrases; if (list.size >= 20) Toasts.show("\u6700\u591a 20 \u6761\u5e38\u7528\u8bed") else state.value = true }; else -> { val raw = state.value; state.value = if ((raw as Set<Long>).size == list.size) emptySet<Long>() else list.map { next -> next.cid }.toSet() } } }
}
