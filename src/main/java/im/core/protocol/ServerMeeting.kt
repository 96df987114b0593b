package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 服务端的一场会议。[status] 2 表示已结束；[selfState] 是我在会中的状态（joined / left / requesting /
 * removed / invited）；[endBy] 是预定结束时间，0 表示不限。
 */
@Serializable
data class ServerMeeting(
    val meetingId: Long,
    val meetingNo: String = "",
    val title: String = "",
    val hostId: Long = 0L,
    val eventId: Long = 0L,
    val status: Int = 1,
    val selfState: String = "",
    val startedAt: Long = 0L,
    val endedAt: Long = 0L,
    val endBy: Long = 0L,
    val sharingUserId: Long = 0L,
    val settings: MeetingSettings = MeetingSettings(),
    val members: List<MeetingMember> = emptyList(),
) {
    /** 成员列表里的这个人；不在列表里为 null。 */
    fun member(userId: Long): MeetingMember? = members.firstOrNull { it.userId == userId }
}
