/*
 * Adapts the Sources composable to a two-argument function taking a composer and change flags,
 * calling it again with the captured model, turn and navigation each time it is invoked.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.core.protocol.AssistantTurn

internal class SourcesCall(private val model: AssistantViewModel, private val turn: AssistantTurn, private val nav: AssistantPageNav, private val flags: Int, private val classId: Int) : (Any?, Any?) -> Any {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        val changed = p2 as Int
        when (classId) {
            // The stored flags get their lowest bit set before updateChangedFlags adjusts them for
            // the call.
            0 -> (::Sources as (AssistantViewModel, AssistantTurn, AssistantPageNav, Composer, Int) -> Unit)(this.model, this.turn, this.nav, composer, updateChangedFlags(this.flags or 1))
            else -> (::Sources as (AssistantViewModel, AssistantTurn, AssistantPageNav, Composer, Int) -> Unit)(this.model, this.turn, this.nav, composer, updateChangedFlags(this.flags or 1))
        }
        return Unit
    }
}
