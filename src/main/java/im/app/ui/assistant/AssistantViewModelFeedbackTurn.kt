/*
 * Sends a vote for a turn, and on failure resets that turn's shown vote to 0 and reports the
 * error.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantTurn

import java.util.concurrent.CancellationException

private suspend fun AssistantViewModel.feedbackTurn(turn: AssistantTurn, vote: Int) {
    val id = turn.id
    try {
        api.feedback(id, vote)
    } catch (error: CancellationException) {
        // Rethrown so that cancellation still stops the coroutine and the vote is not rolled back.
        throw error
    } catch (error: Exception) {
        // Roll back the vote shown for this turn when sending it failed.
        turns.firstOrNull { it.id == id }?.let { replace(it.copy(feedback = 0)) }
        report(error)
    }
}
