/*
 * Handles input for one ask inside a turn. classId 0 stores the edited AskForm under a key built
 * from the turn and ask ids, and any other id submits the answer list.
 */
package im.app.ui.assistant

import im.core.presentation.AskForm
import im.core.protocol.AssistantAsk
import im.core.protocol.AssistantTurn

class AskHandler(private val model: AssistantViewModel, private val turn: AssistantTurn, private val ask: AssistantAsk, private val classId: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        when (classId) {
            0 -> model.askForms.put(AssistantViewModel.askKey(turn.id, ask.id), p1 as AskForm)
            else -> model.answerAsk(turn.id, ask, (p1 as List<*>).map { it.toString() })
        }
        return Unit
    }
}
