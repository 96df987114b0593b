/*
 * Shows a hidden transcript again: the message's transcript is stored anew, which clears its hidden flag.
 */
package im.app.ui.chat

import im.core.model.Message

/** Shows the hidden transcript of [m] again. */
suspend fun ChatViewModel.runTranscribe(m: Message) {
    val database = account.db
    database.messages.setTranscript(m.localId, m.transcript.orEmpty())
}
