/*
 * Returns true when a window's limit matches the current limit, the same test that the grow-window
 * predicate uses.
 */
package im.app.ui.chat

internal class ChatViewModelLoadOlderWindowLambda(
    private val model: ChatViewModel,
) : suspend (ChatViewModel.Window) -> Boolean {
    override suspend fun invoke(it: ChatViewModel.Window): Boolean = it.limit == model.limit.value
}
