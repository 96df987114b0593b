/*
 * Loads the memory screen's data. It marks the state as Loading, then stores whatever load returns
 * after fetching the memories and filling the list, the unseen count and the two switches; onOff
 * is passed along with it.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantMemoryList
import im.core.protocol.AssistantMemory
import im.data.network.AssistantApi

internal suspend fun loadAssistantMemories(
    onOff: () -> Unit,
    state: MutableState<Load>,
    api: AssistantApi,
    items: SnapshotStateList<AssistantMemory>,
    reload: MutableIntState,
    unseen: MutableIntState,
    memoryOn: MutableState<Boolean>,
    autoMemory: MutableState<Boolean>
) {
    // Set first so the screen shows loading while load suspends.
    state.value = Load.Loading
    state.value = load({
        val r = api.http.get("/assistant/memories", AssistantMemoryList.serializer())
        // The server list replaces the local items entirely rather than merging with them.
        items.clear()
        items.addAll(r.items)
        // The server's unseen count is taken only on the first load.
        if (reload.intValue == 0) unseen.intValue = r.unseen
        memoryOn.value = r.memoryOn
        autoMemory.value = r.autoMemory
    }, onOff)
}
