/*
 * Reacts to a rejected op by re-reading the state for epoch my.
 */
package im.app.meeting

/**
 * A live op was rejected; re-read the meeting state.
 */
suspend fun MeetingManager.onOpError(my: Int) {
    refresh(my)
}
