/*
 * Turns a ServerMeeting into screen decisions without keeping any state, so the functions can be
 * called in any order. listState reads only the server's selfState. exitReason first checks the
 * meeting status, then this user's member entry and device. joined, requesting and waiting filter
 * members by their state string, and ordered builds on joined and byJoin to lay out the seats.
 */
package im.core.presentation

import im.core.protocol.MeetingMember
import im.core.protocol.ServerMeeting

/**
 * 会议的纯规则：都是只从 [ServerMeeting] 算出结果的纯函数。
 */
object MeetingRules {

    /**
     * 会议列表上我所处的状态，只看服务器给的 selfState；已加入一律算作在别处加入。
     */
    fun listState(m: ServerMeeting): MeetingSelfState = when (m.selfState) {
        "joined" -> MeetingSelfState.JOINED_ELSEWHERE
        "left" -> MeetingSelfState.LEFT
        "requesting" -> MeetingSelfState.REQUESTING
        "removed" -> MeetingSelfState.REMOVED
        "invited" -> MeetingSelfState.INVITED
        else -> MeetingSelfState.NONE
    }

    /**
     * 我该不该退出这场会议：要退出时返回提示文案，不用退出时返回 null。
     *
     * 会议已结束时一律退出；否则按我在成员里的状态判，成员的 `deviceId` 为空或与本设备相同都算在本设备加入。
     */
    fun exitReason(m: ServerMeeting, self: UserId, deviceId: String): String? {
        // A status of 2 returns the ended message before membership is looked at, even if this
        // user is still listed as joined.
        if (m.status == 2) return "会议已结束"
        // A null here means this user has no member entry, which is treated like NONE and so needs
        // no exit.
        val member = m.member(self)
        val state = if (member == null) {
            MeetingSelfState.NONE
        } else {
            // This mirrors listState, except that "joined" is split by device: a member deviceId
            // of "" with a local "abc" gives JOINED_HERE, and "xyz" gives JOINED_ELSEWHERE.
            when (member.state) {
                "joined" ->
                    if (member.deviceId.isEmpty() || member.deviceId == deviceId) MeetingSelfState.JOINED_HERE
                    else MeetingSelfState.JOINED_ELSEWHERE
                "left" -> MeetingSelfState.LEFT
                "requesting" -> MeetingSelfState.REQUESTING
                "removed" -> MeetingSelfState.REMOVED
                "invited" -> MeetingSelfState.INVITED
                else -> MeetingSelfState.NONE
            }
        }
        // 按 MeetingSelfState 的取值分支
        return when (state) {
            // The message depends on the state itself, not on its position in the enum.
            MeetingSelfState.JOINED_HERE, MeetingSelfState.NONE -> null
            MeetingSelfState.JOINED_ELSEWHERE -> "你已在其他设备加入会议"
            MeetingSelfState.REMOVED, MeetingSelfState.REQUESTING -> "你已被主持人移出会议"
            else -> "你已离开会议"
        }
    }

    /**
     * 此刻真正在开会的人。邀请中、申请加入中、已离开的都在这儿被筛掉。
     */
    fun joined(m: ServerMeeting): List<MeetingMember> =
        m.members.filter { it.state == "joined" }

    /**
     * 会上的成员怎么排：**主持人占头格**，**自己紧跟其后**，其余按 [byJoin] 排。
     */
    fun ordered(
        m: ServerMeeting,
        self: UserId,
    ): List<MeetingMember> {
        // Only members in the "joined" state get a seat, so the host and self are dropped if they
        // have not joined.
        val all = joined(m)
        val head = all.firstOrNull { it.userId == m.hostId }
        // When self is the host, this is null, so the same person is not listed twice.
        val mine = all.firstOrNull { it.userId == self && it.userId != m.hostId }
        // Example: host H, self S, others A with joinAt 5, B with no joinAt and C with joinAt 3
        // give [H, S, C, A, B].
        val rest = all.filterNot { it.userId == m.hostId || it.userId == self }.sortedWith(byJoin)
        // If the host has not joined, listOfNotNull drops the null and self moves to the first
        // slot.
        return listOfNotNull(head, mine) + rest
    }

    /** 入会先后，没有入会时间的排队尾。 */
    val byJoin: Comparator<MeetingMember> =
        compareBy({ it.joinedAt == 0L }, { it.joinedAt })

    /**
     * 申请加入中的成员，按申请先后排。
     */
    fun requesting(m: ServerMeeting): List<MeetingMember> =
        m.members
            .filter { it.state == "requesting" }
            .sortedWith(compareBy({ it.requestedAt == 0L }, { it.requestedAt }))

    /**
     * 邀请中的成员：被邀请了但还没加入。
     */
    fun waiting(m: ServerMeeting): List<MeetingMember> = m.members.filter { it.state == "invited" }
}
