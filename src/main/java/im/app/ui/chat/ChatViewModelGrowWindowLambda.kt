/*
 * Returns true when a window's limit equals the view model's current limit value.
 */
package im.app.ui.chat

internal class ChatViewModelGrowWindowLambda(
    private val model: ChatViewModel,
) : suspend (ChatViewModel.Window) -> Boolean {
    override suspend fun invoke(it: ChatViewModel.Window): Boolean = it.limit == model.limit.value
}
