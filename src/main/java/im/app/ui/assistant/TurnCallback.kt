/*
 * Binds a turn to a callback, giving a no-argument action that passes the turn to it.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantTurn

class TurnCallback(private val function: (AssistantTurn) -> Unit, private val turn: AssistantTurn, private val classId: Int) : () -> Unit {
    override fun invoke() { function(turn) }
}
