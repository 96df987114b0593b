/*
 * Maps an integer kind to one member-management call on the meeting manager, always aimed at the
 * bound member's userId.
 */
package im.app.ui.meeting

import im.app.meeting.MeetingManager
import im.core.protocol.MeetingMember

/**
 * 成员管理动作：静音、处理申请、邀请、设为主持人、移除。
 */
internal class MeetingMembersActionLambda(
    private val manager: MeetingManager,
    private val member: MeetingMember,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        // 0 mutes, 1 rejects a request, 2 accepts it, 3 makes host and 4 invites; any other kind
        // removes the member.
        when (kind) {
            0 -> manager.memberAction(member.userId, "mute")
            1 -> manager.handleRequest(member.userId, false)
            2 -> manager.handleRequest(member.userId, true)
            3 -> manager.memberAction(member.userId, "make_host")
            4 -> manager.invite(listOf(member.userId))
            else -> manager.memberAction(member.userId, "remove")
        }
    }
}
