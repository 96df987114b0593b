/*
 * Requests a board refresh and starts a history refresh in board.scope. That job is not awaited,
 * so run returns first.
 */
package im.app.ui.meeting

import im.app.meeting.MeetingBoardRefreshHistory
import im.core.sync.GroupManager
import kotlinx.coroutines.launch

class MeetingsRefreshAction(private val board: GroupManager) {
    suspend fun run() {
        board.requestRefresh()
        board.scope.launch(block = MeetingBoardRefreshHistory(board, null))
    }
}
