/*
 * Runs the manager's refresh, passing along the caller's epoch value.
 */
package im.app.meeting

internal suspend fun onCommandRefresh(manager: MeetingManager, my: Int) {
    manager.refresh(my)
}
