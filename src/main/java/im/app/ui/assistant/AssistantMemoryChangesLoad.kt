/*
 * Marks the state as loading, refreshes the change list through the api, then stores whatever load
 * returns as the final state.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import im.data.network.AssistantApi

internal suspend fun loadAssistantMemoryChanges(onOff: () -> Unit, state: MutableState<Load>, api: AssistantApi, list: SnapshotStateList<ChangeRow>) {
    state.value = Load.Loading;
    val page = load({ api.refreshChanges(list) }, onOff);
    state.value = page;
}
