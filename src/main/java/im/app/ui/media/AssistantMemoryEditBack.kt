/*
 * The back action of the assistant's memory edit page with the page's states as arguments: does
 * nothing while saving, asks before discarding a changed draft, else leaves the page.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantMemoryUi.Category
import im.core.protocol.AssistantMemory

internal fun assistantMemoryEditPageBack(
    onBack: () -> Unit,
    saving: MutableState<Any?>,
    existing: AssistantMemory?,
    categories: List<Any?>,
    catIndex: MutableIntState,
    askDiscard: MutableState<Any?>,
    customName: MutableState<Any?>,
    title: MutableState<Any?>,
    text: MutableState<Any?>,
    pinned: MutableState<Any?>,
) {
    if (saving.value == true) return
    val changed = AssistantMemoryUi.save(
        existing ?: AssistantMemory(0), categories.getOrNull(catIndex.intValue) as? Category ?: Category("custom", customName.value as? String ?: ""),
        title.value as? String ?: "", text.value as? String ?: "", pinned.value == true,
    ) != AssistantMemoryUi.Save.Unchanged
    if (changed) askDiscard.value = true else onBack()
}
