package im.app.ui.assistant

import coil3.ImageLoader
import im.core.protocol.AssistantTurn

// Hands each followed turn on to the given receiver.
internal fun offerTurns(tw: ImageLoader.Builder): suspend (AssistantTurn) -> Unit = { turn ->
    tw.offer(turn)
}
