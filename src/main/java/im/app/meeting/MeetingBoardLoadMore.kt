/*
 * Loads more meeting history by calling MeetingBoard.loadHistory with false rather than true.
 */
package im.app.meeting


internal suspend fun MeetingBoard.loadMoreHistory() {
    loadHistory(false)
}
