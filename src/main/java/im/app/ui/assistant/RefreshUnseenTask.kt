/*
 * One suspend call copies memoryUnseen from the home response into the view model.
 */
package im.app.ui.assistant

// Refreshes the memory unseen flag from the home endpoint. Best-effort: a failed
// refresh leaves the flag as it was.
class RefreshUnseenTask(private val model: AssistantViewModel) {
	suspend fun run() {
		try {
			// The flag is assigned only after home() returns.
			model.memoryUnseen = model.api.home().memoryUnseen
		} catch (e: kotlin.coroutines.cancellation.CancellationException) {
			throw e
		} catch (t: Throwable) {
			// The unseen flag is best-effort; a failed refresh is swallowed.
		}
	}
}
