/*
 * Maps classId to a view-model action: reopening the current session, refreshing unseen state in a
 * coroutine, stopping the running task, or starting a new chat.
 */
package im.app.ui.assistant

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ViewModelAction(private val model: AssistantViewModel, private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> model.open(model.sessionId)
            1 -> model.viewModelScope.launch { RefreshUnseenTask(model).run() }
            // Nothing is launched while running is null, and stop gets the captured value.
            2 -> { model.running?.let { m -> model.viewModelScope.launch { StopTask(model, m).run() } } }
            3 -> model.newChat()
            else -> { model.running?.let { m -> model.viewModelScope.launch { StopTask(model, m).run() } } }
        }
    }
}
