/*
 * Asks the given GroupManager to refresh, from a suspending caller.
 */
package im.app.ui.workbench

import im.core.sync.GroupManager

suspend fun refreshMeetingBoard(board: GroupManager) {
	board.requestRefresh()
}
