/*
 * Asks the API to mute everyone, optionally allowing members to unmute themselves.
 */
package im.app.meeting

internal suspend fun muteAllCoroutine(manager: MeetingManager, meetingId: Long, allowUnmuteSelf: Boolean): Any = manager.api.muteAll(meetingId, allowUnmuteSelf)
