package im.app.meeting

/** Clear every member's mute flag. */
internal suspend fun unmuteAll(manager: MeetingManager, meetingId: Long) =
    manager.api.unmuteAll(meetingId)
