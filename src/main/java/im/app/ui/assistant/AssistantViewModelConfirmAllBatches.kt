/*
 * Confirms every pending action of one turn, putting each returned action into the turn and
 * refreshing the turn when result.gone is set.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantAction
import im.core.sync.assistant.ActionBatch

internal suspend fun AssistantViewModel.confirmAllBatches(todo: ArrayList<AssistantAction>, turnId: Long) {
    try {
        val result = ActionBatch.run(todo, { confirmAllAction(it) }) { done ->
            updateAction(turnId, done as AssistantAction)
        }
        if (result.gone) refreshTurn(turnId)
        result.error?.run(::report)
    } finally {
        // The removal runs even on failure or cancellation.
        batching.remove(turnId)
    }
}
