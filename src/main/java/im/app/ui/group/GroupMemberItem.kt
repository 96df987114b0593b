/*
 * Renders one group member as a person row in a lazy list, reading the user from a shared map and
 * sending long presses to one of three outcomes: while transfer is on, the member becomes the
 * transfer target; if perm allows managing the member, the member goes into the manage state;
 * otherwise the member's profile opens.
 */
package im.app.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.app.AccountSession
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.PersonRow
import im.app.ui.components.Avatar
import im.core.model.GroupMember
import im.core.model.User
import im.core.presentation.GroupPermissions
import im.core.presentation.OrgTree
import im.core.presentation.ProfileRules

@Composable
internal fun LazyItemScope.GroupMemberItem(
    items: List<GroupMember>,
    list: List<GroupMember>,
    transfer: Boolean,
    account: AccountSession,
    perm: GroupPermissions,
    openProfile: (Long) -> Unit,
    usersState: MutableState<Map<Long, User>>,
    selfTenantState: MutableState<Long>,
    now: Long,
    targetState: MutableState<GroupMember?>,
    manageState: MutableState<GroupMember?>,
    index: Int,
) {
    val item = items[index]
    // The user can be null when the map has no entry for this id, so the name, avatar and disabled
    // flag all fall back.
    val user = usersState.value[item.userId]
    val display = user?.name ?: "\u7528\u6237${item.userId}"
    // A group nickname that is only spaces counts as blank, so the display name is used instead.
    val name = item.nickname.ifBlank { display }
    // When the org suffix is empty, the row shows the im-id label as its subtitle.
    val suffix = OrgTree.suffix(user, selfTenantState.value).ifEmpty { user?.let(ProfileRules::imIdLabel).orEmpty() }
    PersonRow(
        name = name,
        avatar = { Avatar(user?.name ?: name, item.userId, PERSON_AVATAR) },
        subtitle = suffix,
        disabled = user?.isDisabled ?: false,
        showDivider = index != list.lastIndex,
        trailing = { MemberRoleLabel(item, now) },
        onLongClick = remember(transfer, item, account, perm, openProfile) {
            MemberClickAction(transfer, item, account, perm, openProfile, targetState, manageState)
        },
    )
}
