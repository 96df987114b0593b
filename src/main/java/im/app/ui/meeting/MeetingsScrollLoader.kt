/*
 * Turns the list's last visible index and item count into a flow. Only distinct values are
 * collected, and reaching the last two items loads more history; run suspends while collecting.
 */
package im.app.ui.meeting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import im.app.meeting.MeetingBoard
import kotlinx.coroutines.flow.distinctUntilChanged

class MeetingsScrollLoader(private val list: LazyListState, private val board: MeetingBoard) {
    suspend fun run() {
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index to list.layoutInfo.totalItemsCount }
            .distinctUntilChanged()
            .collect { (last, total) -> if (last != null && last >= total - 2) board.loadMoreHistory() }
    }
}
