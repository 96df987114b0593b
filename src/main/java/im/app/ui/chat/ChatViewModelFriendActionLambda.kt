/*
 * Runs a friend operation, shows a toast with a readable error if it throws, and always clears the
 * view model's friendBusy flag.
 */
package im.app.ui.chat

import im.app.FriendRepository
import im.app.ui.components.Toasts
import java.util.concurrent.CancellationException

internal class ChatViewModelFriendActionLambda(
    private val block: suspend () -> Unit,
    private val model: ChatViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toasts.show(FriendRepository.errorText(e))
        } finally {
            model.friendBusy.value = false
        }
    }
}
