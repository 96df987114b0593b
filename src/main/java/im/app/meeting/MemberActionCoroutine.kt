/*
 * Forwards a named member action to the meeting API unchanged.
 */
package im.app.meeting

internal suspend fun memberActionCoroutine(manager: MeetingManager, meetingId: Long, userId: Long, action: String): Any = manager.api.memberAction(meetingId, userId, action)
