/*
 * Issues a stop request for the turn's id through the view model's api.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantTurn
import java.util.concurrent.CancellationException

// Asks the server to stop a running turn; a failed request is reported.
class StopTask(private val model: AssistantViewModel, private val turn: AssistantTurn) {
	suspend fun run() {
		try {
			model.api.stop(turn.id)
		} catch (e: CancellationException) {
			// Rethrown so cancellation is not reported as an error.
			throw e
		} catch (e: Exception) {
			model.report(e)
		}
	}
}
