/*
 * Confirms every pending batch of one turn, passing progress on and refreshing the turn when
 * result.gone is set.
 */
package im.app.ui.assistant

import im.core.sync.assistant.ActionBatch

private suspend fun AssistantViewModel.confirmAllBatches(todo: ArrayList<ActionBatch>, turnId: Long) {
    try {
        val result = ActionBatch.run(todo, { await { it.confirmBatchPending(true) } }) { progress ->
            onProgress(turnId, progress)
        }
        if (result.gone) refreshTurn(turnId)
        result.error?.run(::report)
    } finally {
        // The removal runs even on failure or cancellation.
        batching.remove(turnId)
    }
}
