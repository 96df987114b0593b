/*
 * Runs one of four per-turn actions chosen by classId: toggling sources, sending feedback value 1
 * or 2, or resending the turn.
 */
package im.app.ui.assistant

import androidx.lifecycle.viewModelScope
import im.core.protocol.AssistantTurn
import kotlinx.coroutines.launch

class TurnAction(private val model: AssistantViewModel, private val turn: AssistantTurn, private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // Toggles whether the sources of this turn are shown
            0 -> { model.openSources.remove(turn.id) || model.openSources.add(turn.id) }
            1 -> model.feedback(turn, 1)
            2 -> model.feedback(turn, 2)
            // Resends the last turn when nothing is in flight
            else -> { if (model.turns.lastOrNull()?.id == turn.id && !model.sending && model.running == null) { model.send(turn.text) } }
        }
    }
}
