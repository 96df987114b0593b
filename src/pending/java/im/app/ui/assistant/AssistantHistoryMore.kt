/*
 * Starts fetching the next page of sessions in the given scope, unless a request is already
 * running or no cursor remains.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.core.protocol.AssistantSession
import im.core.sync.ExpiredFilesMark2
import im.data.network.AssistantApi
import kotlinx.coroutines.internal.ContextScope

internal class AssistantHistoryMore(
    private val scope: ContextScope,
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
                this.scope.launchCatching(ExpiredFilesMark2(this.api, this.items, this.cursor, this.more, 5))
            }
        }
    }
}
