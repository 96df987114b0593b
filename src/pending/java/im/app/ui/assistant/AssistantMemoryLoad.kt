/*
 * Loads the memory screen's data. It marks the state as Loading, then stores whatever load returns
 * after running an AccountSessionStartAction. That action is built from the api and the states it
 * fills, and onOff is passed along with it.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.AccountSessionStartAction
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
    state.value = load(AccountSessionStartAction(api, items, reload, unseen, memoryOn, autoMemory), onOff)
}
