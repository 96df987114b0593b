/*
 * Delegates to the view model's turn refresh, always passing 0L.
 */
package im.app.ui.assistant

class RefreshTurnTask(private val model: AssistantViewModel) {
	suspend fun run() = model.refreshTurn(0L)
}
