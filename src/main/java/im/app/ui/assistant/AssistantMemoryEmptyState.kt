/*
 * Builds a fresh state holding true exactly when id is zero or negative.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AssistantMemoryEmptyState(private val id: Long) : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(id <= 0L)
}
