/*
 * Non-suspending callback for the board. classId 0 repeats the refresh and the unawaited history
 * launch of MeetingsRefreshAction; any other classId calls loadMoreHistory.
 */
package im.app.ui.meeting

import im.app.meeting.MeetingBoard
import im.app.meeting.refreshHistory
import kotlinx.coroutines.launch

/** 0: refresh the board and its history; otherwise load more history. */
class MeetingsLoadLambda0(val board: MeetingBoard, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                board.requestRefresh()
                board.scope.launch { board.refreshHistory() }
            }
            else -> board.loadMoreHistory()
        }
        return Unit
    }
}
