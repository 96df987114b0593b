/*
 * One group member as a person row: the group nickname, else the user's name (or "用户<id>" when the
 * user is not known yet); a disabled user is greyed.
 */
package im.app.ui.group

import androidx.compose.runtime.Composable
import im.app.ui.components.Avatar
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.PersonRow
import im.core.model.GroupMember
import im.core.model.User

@Composable
fun MemberRow(member: GroupMember, user: User?, onClick: () -> Unit) {
    val name = member.nickname.ifBlank { user?.name ?: "\u7528\u6237${member.userId}" }
    PersonRow(
        name = name,
        avatar = { Avatar(name, member.userId, PERSON_AVATAR, isBot = user?.isBot ?: false, avatarUrl = user?.avatar) },
        disabled = user?.isDisabled ?: false,
        onClick = onClick,
    )
}
