/*
 * Reloads meeting history by calling loadHistory with true rather than false.
 */
package im.app.meeting


internal suspend fun MeetingBoard.refreshHistory() {
    loadHistory(true)
}
