/*
 * Confirms or cancels an assistant action card through the API, stores the returned action in its
 * turn, and always clears the action's id from acting afterwards.
 */
package im.app.ui.assistant

import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantTurn
import java.util.concurrent.CancellationException

internal suspend fun AssistantViewModel.act(
    confirm: Boolean,
    action: AssistantAction,
    turn: AssistantTurn,
) {
        try {
            val value = if (confirm) api.confirmAction(action.id) else api.cancelAction(action.id)
            updateAction(turn.id, value)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it stops the coroutine instead of being swallowed by the
            // generic Exception catch below.
            throw error
        } catch (error: ApiException) {
            // 20003: the card is no longer valid, reload the turn
            if (error.code == 20003) {
                Toasts.show("这张卡片已经失效")
                refreshTurn(turn.id)
            } else fail(error)
        } catch (error: Exception) {
            report(error)
        } finally {
            // This runs after success, any failure and cancellation alike, so acting never keeps
            // this id.
            acting.remove(action.id)
        }
}
