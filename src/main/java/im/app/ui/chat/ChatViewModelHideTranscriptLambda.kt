/*
 * Hides one message in the local database by its local id.
 */
package im.app.ui.chat

import im.core.model.Message

internal class ChatViewModelHideTranscriptLambda(
    private val model: ChatViewModel,
    private val message: Message,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.account.db.messages.hideLocally(message.localId)
    }
}
