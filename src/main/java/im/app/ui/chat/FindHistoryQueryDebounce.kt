/*
 * Debounces the history search text held in Compose state, so the effective query changes only
 * once typing pauses.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.core.presentation.ChatHistory
import kotlinx.coroutines.delay

/**
 * Переносит нормализованный запрос в действующий: пустой — сразу, непустой — после паузы 300 мс.
 * Если запрос не изменился, ничего не делает.
 */
internal suspend fun debounceFindQuery(text: MutableState<String>, effective: MutableState<String>) {
    val query = ChatHistory.normalizeQuery(text.value)
    if (query == effective.value) return
    // If the coroutine is cancelled during the delay, the call ends before effective is written.
    if (query.length > 0) delay(300L)
    effective.value = query
}
