/*
 * Runs one load of assistant tasks into the shared items and max, publishing its progress through
 * state.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantTask
import im.core.sync.SendChain

class AssistantTasksLoad(
    private val onOff: () -> Unit,
    private val state: MutableState<Load>,
    private val api: SendChain,
    private val items: SnapshotStateList<AssistantTask>,
    private val max: MutableState<Int>,
) {
    suspend fun run() {
        // The state shows Loading until load returns, and then load's result replaces it.
        state.value = Load.Loading
        state.value = load({ loadTasks(api, items, max) }, onOff)
    }
}
