/*
 * Refreshes right away for epoch my, with no delay of its own.
 */
package im.app.meeting

/** Re-reads the meeting state for epoch [my]. */
suspend fun MeetingManager.refetchSoon(my: Int) {
    refresh(my)
}
