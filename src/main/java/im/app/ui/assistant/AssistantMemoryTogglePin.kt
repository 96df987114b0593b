/*
 * Toggles a memory's pinned flag. Pinning text longer than 100, as measured by
 * AssistantMemoryUi.length, is refused with a toast before any request is sent. Unpinning always
 * goes ahead.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.ui.components.Toasts
import im.core.presentation.AssistantMemoryUi
import im.core.protocol.AssistantMemory
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import im.data.network.AssistantApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun togglePin(
    api: AssistantApi,
    items: SnapshotStateList<AssistantMemory>,
    scope: CoroutineScope,
    onOff: () -> Unit,
    reload: MutableIntState,
    memory: AssistantMemory
) {
    val pinned = memory.pinned
    // For example, length 120 blocks a pin but not an unpin.
    if (!pinned && AssistantMemoryUi.length(memory.text) > 100) {
        Toasts.show("\u5e38\u9a7b\u6700\u591a 100 \u5b57\uff0c\u8bf7\u5148\u6539\u77ed")
        return
    }
    val pinning = !pinned
    scope.launch {
        // The request runs in scope through memCall. pinning picks which limit message memCall
        // shows for code 20005.
        memCall({
            // The server's copy replaces the listed one, found by id.
            val updated = api.http.put(
                "/assistant/memories/${memory.id}",
                buildJsonObject { put("pinned", pinning); put("ver", memory.ver) },
                AssistantMemory.serializer(),
            )
            val i = items.indexOfFirst { it.id == memory.id }
            if (i >= 0) items[i] = updated
        }, onOff, pinning, reload)
    }
}
