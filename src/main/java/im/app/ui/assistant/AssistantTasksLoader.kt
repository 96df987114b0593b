/*
 * Fetches one page, replaces the items list with its entries, and stores the page's follow-up
 * value in max.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantTaskList
import im.data.network.AssistantApi
import im.data.network.ImHttp

internal class AssistantTasksLoader(
    private val api: AssistantApi,
    private val items: SnapshotStateList<Any?>,
    private val max: MutableState<Any?>,
) {
    suspend fun loadTasks() {
        // Sends a GET to /assistant/tasks through the ImHttp client with no query parameters. max
        // then receives page.max.
        val page = this.api.http.get("/assistant/tasks", AssistantTaskList.Companion.serializer(), emptyMap())
        // The list is cleared first, so the page replaces the old entries rather than adding to
        // them.
        this.items.clear()
        this.items.addAll(page.items)
        this.max.value = page.max
    }

    suspend fun loadSessions() {
        // Always passes an empty cursor. The result's nextCursor is stored in max.
        val page = this.api.sessions("")
        this.items.clear()
        this.items.addAll(page.items)
        this.max.value = page.nextCursor
    }
}
