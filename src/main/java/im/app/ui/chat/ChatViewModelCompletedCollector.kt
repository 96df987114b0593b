/*
 * Clears the pending play id and deletes disappearing messages once the player reports them
 * completed.
 */
package im.app.ui.chat

internal class ChatViewModelCompletedCollector(
    private val model: ChatViewModel,
) {
    suspend fun run() {
        model.player.completed.collect { id ->
            model.pendingPlayId.compareAndSet(id, null)
            if (model.disappearing.remove(id)) model.account.deleteMessage(model.cid, id)
        }
    }
}
