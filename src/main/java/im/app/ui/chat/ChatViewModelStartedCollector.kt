/*
 * Records each id the player starts as the pending play id.
 */
package im.app.ui.chat

internal class ChatViewModelStartedCollector(
    private val model: ChatViewModel,
) {
    suspend fun run() {
        model.player.started.collect { model.pendingPlayId.value = it }
    }
}
