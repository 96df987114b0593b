/*
 * Runs one load of assistant tasks into the shared items and max, publishing its progress through
 * state.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantTask
import im.data.network.AssistantApi

internal class AssistantTasksLoad(
    private val onOff: () -> Unit,
    private val state: MutableState<Load>,
    private val api: AssistantApi,
    private val items: SnapshotStateList<AssistantTask>,
    private val max: MutableState<Int>,
) {
    suspend fun run() {
        // The state shows Loading until load returns, and then load's result replaces it.
        state.value = Load.Loading
        @Suppress("UNCHECKED_CAST")
        state.value = load({ AssistantTasksLoader(api, items as SnapshotStateList<Any?>, max as MutableState<Any?>).loadTasks() }, onOff)
    }
}
