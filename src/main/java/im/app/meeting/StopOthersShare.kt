package im.app.meeting

/** Stop another member's share. */
internal suspend fun stopOthersShare(manager: MeetingManager, meetingId: Long, userId: Long) =
    manager.api.stopShare(meetingId, userId)
