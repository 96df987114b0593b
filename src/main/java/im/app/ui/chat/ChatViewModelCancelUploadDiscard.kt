/*
 * Discards the pending media at the given path.
 */
package im.app.ui.chat

import im.app.media.discardPending

internal class ChatViewModelCancelUploadDiscard(
    private val model: ChatViewModel,
    private val discard: String,
) {
    suspend fun run() {
        model.media.discardPending(discard)
    }
}
