/*
 * Copies current into selected, skipping the write when the two are already equal.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import im.core.presentation.AssistantMemoryUi

internal fun syncSelectedCategory(
    current: AssistantMemoryUi.Category?,
    selected: MutableState<AssistantMemoryUi.Category?>
) {
    if (selected.value != current) {
        selected.value = current
    }
}
