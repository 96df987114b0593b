/*
 * Returns a closure that sets the board's listOpen flag to true for classId 0 and to false for
 * every other id.
 */
package im.app.ui.container

/** Opens the announcement list for classId 0 and closes it otherwise. */
fun AnnouncementListToggle(board: AppAnnouncementBoard, classId: Int): () -> Unit = {
    when (classId) {
        0 -> board.listOpen = true
        else -> board.listOpen = false
    }
}
