/*
 * Sends the user's answers to an assistant ask, or dismisses it, and on success marks the ask
 * closed under key and drops its form state.
 */
package im.app.ui.assistant

import im.core.model.ApiException
import im.core.protocol.AssistantAsk
import java.util.concurrent.CancellationException

internal suspend fun AssistantViewModel.answerAsk(
    turnId: Long,
    ask: AssistantAsk,
    answers: List<String>?,
    key: String,
) {
        try {
            // A null answer list dismisses the ask
            api.answerAsk(turnId, ask.id, answers.orEmpty(), answers == null)
            closedAsks.add(key)
            askForms.remove(key)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // On this error code the ask is also closed locally, but the error is still passed to
            // fail.
            if (error.code == 20007) {
                closedAsks.add(key)
                askForms.remove(key)
            }
            fail(error)
        } catch (error: Exception) {
            report(error)
        } finally {
            askSubmitting = false
        }
}
