/*
 * Requests a board refresh and starts a history refresh in board.scope. That job is not awaited,
 * so run returns first.
 */
package im.app.ui.meeting

import im.app.meeting.MeetingBoard
import im.app.meeting.refreshHistory
import kotlinx.coroutines.launch

class MeetingsRefreshAction(private val board: MeetingBoard) {
    suspend fun run() {
        board.requestRefresh()
        board.scope.launch { board.refreshHistory() }
    }
}
