/*
 * Asks the given meeting board to refresh, from a suspending caller.
 */
package im.app.ui.workbench

import im.app.meeting.MeetingBoard

suspend fun refreshMeetingBoard(board: MeetingBoard) {
	board.requestRefresh()
}
