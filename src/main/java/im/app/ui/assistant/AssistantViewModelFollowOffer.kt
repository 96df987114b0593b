package im.app.ui.assistant

import im.core.sync.assistant.TurnTypewriter
import im.core.protocol.AssistantTurn

// Hands each followed turn on to the given receiver.
internal fun offerTurns(tw: TurnTypewriter): suspend (AssistantTurn) -> Unit = { turn ->
    tw.offer(turn)
}
