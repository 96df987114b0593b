/*
 * Loads the first page of assistant sessions into items and stores the next cursor, while state
 * shows Loading until load returns its result.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantSession
import im.data.network.AssistantApi

internal class AssistantHistoryLoad(
    private val onOff: () -> Unit,
    private val state: MutableState<Load>,
    private val api: AssistantApi,
    private val items: SnapshotStateList<AssistantSession>,
    private val cursor: MutableState<String>,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run() {
        this.state.value = Load.Loading
        // The loader takes Any?-typed holders, so the unchecked casts pass these same list and
        // state objects to it.
        val result = load(
            AssistantTasksLoader(this.api, this.items as SnapshotStateList<Any?>, this.cursor as MutableState<Any?>)::loadSessions,
            this.onOff,
        )
        this.state.value = result
    }
}
