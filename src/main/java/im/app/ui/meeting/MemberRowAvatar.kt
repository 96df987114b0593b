/*
 * Shows a member's avatar from the name, userId and the PERSON_AVATAR constant; kind 0 passes null
 * in place of an empty avatar string, and any other kind passes avatar unchanged.
 */
package im.app.ui.meeting

import im.app.ui.components.Avatar
import im.app.ui.components.PERSON_AVATAR
import im.core.protocol.MeetingMember
import androidx.compose.runtime.Composable

/**
 * 成员头像：kind 0 时空头像地址按无头像处理。
 */
internal class MemberRowAvatar(
    private val member: MeetingMember,
    private val kind: Int,
) {

    @Composable
    operator fun invoke() {
        // An empty avatar gives avatarUrl null under kind 0 but an empty string under any other
        // kind.
        when (kind) {
            0 -> Avatar(
                member.name,
                member.userId,
                PERSON_AVATAR,
                avatarUrl = member.avatar.takeIf { it.isNotEmpty() },
            )
            else -> Avatar(
                member.name,
                member.userId,
                PERSON_AVATAR,
                avatarUrl = member.avatar,
            )
        }
    }
}
