/*
 * Sends a task's new enabled flag to the server and puts the task the server returns into the
 * shared list.
 */
package im.app.ui.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantTask
import im.data.network.AssistantApi
import im.data.network.ImHttp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class SetTaskEnabled(
    private val api: AssistantApi,
    private val task: AssistantTask,
    private val on: Boolean,
    private val items: SnapshotStateList<AssistantTask>,
) {
    suspend fun run() {
        val updated = api.http.put(
            "/assistant/tasks/${task.id}",
            buildJsonObject { put("enabled", on) },
            AssistantTask.serializer(),
        )
        // Tasks are matched by id; if the task has left the list, index is -1 and the server's
        // reply is dropped.
        val index = items.indexOfFirst { it.id == task.id }
        if (index >= 0) items[index] = updated
    }
}
