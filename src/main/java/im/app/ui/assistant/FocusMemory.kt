/*
 * Scrolls the memory list to one memory, at most once, after loading is Ready. It clears category
 * and search and opens the card. It then rebuilds the unfiltered rows to find the card's index.
 */
package im.app.ui.assistant

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.presentation.AssistantMemoryUi
import im.core.protocol.AssistantMemory

internal suspend fun focusMemory(
    items: SnapshotStateList<AssistantMemory>,
    listState: LazyListState,
    state: MutableState<Load>,
    focusDone: MutableState<Boolean>,
    focus: Long,
    selected: MutableState<AssistantMemoryUi.Category?>,
    query: MutableState<String>,
    openId: MutableLongState,
    unseen: MutableIntState
) {
    if (state.value is Load.Ready<*> && !focusDone.value) {
        // Marked done before the lookup, so a focus id that matches no memory is not retried on
        // later calls.
        focusDone.value = true
        val memory = items.firstOrNull { it.id == focus } ?: return
        // Clear filters so the focused memory is in the unfiltered rows.
        selected.value = null
        query.value = ""
        val id = memory.id
        openId.longValue = id
        // Rows are rebuilt with an empty query and a null category to match the filters just
        // cleared, so the index lines up with the list that will be shown.
        val rows = memoryRows(items, "", null, unseen.intValue)
        val index = rows.indexOfFirst { it is MemRow.Card && it.memory.id == id }
        // A card missing from the rows gives -1, and then no scroll happens.
        if (index >= 0) {
            listState.animateScrollToItem(index)
        }
    }
}
