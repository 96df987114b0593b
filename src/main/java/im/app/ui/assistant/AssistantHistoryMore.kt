/*
 * Starts fetching the next page of sessions in the given scope, unless a request is already
 * running or no cursor remains.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantSession
import im.data.network.AssistantApi
import kotlinx.coroutines.CoroutineScope

internal class AssistantHistoryMore(
    private val scope: CoroutineScope,
    private val more: MutableState<Boolean>,
    private val cursor: MutableState<String>,
    private val api: AssistantApi,
    private val items: SnapshotStateList<AssistantSession>,
) {
    suspend fun run() {
        // Only one page request at a time, and only while the server reports a further page.
        if (!this.more.value) {
            // An empty cursor means there is no further page to ask for.
            if (this.cursor.value.length != 0) {
                // This is set before launching, so a repeat call made during the request returns
                // at once.
                this.more.value = true
                this.scope.launchCatching {
                    // The next page is appended and its cursor kept; the flag is cleared however the
                    // request ends.
                    try {
                        val page = api.sessions(cursor.value)
                        items.addAll(page.items)
                        cursor.value = page.nextCursor
                    } finally {
                        more.value = false
                    }
                }
            }
        }
    }
}
