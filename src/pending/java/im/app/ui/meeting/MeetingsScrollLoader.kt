/*
 * Turns a value computed from the list state by FileViewersLambda0 into a flow. Only distinct
 * values reach an ImClientCollector bound to the board, and run suspends while collecting.
 */
package im.app.ui.meeting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import im.app.ui.media.FileViewersLambda0
import im.app.meeting.MeetingBoard
import im.core.sync.ImClientCollector
import kotlinx.coroutines.flow.distinctUntilChanged

class MeetingsScrollLoader(private val list: LazyListState, private val board: MeetingBoard) {
    suspend fun run() {
        snapshotFlow(FileViewersLambda0(list, 7))
            .distinctUntilChanged()
            .collect(ImClientCollector(board, 11))
    }
}
