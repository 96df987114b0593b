/*
 * Renders one group-settings section inside a Column: kind 0 shows the user's own in-group
 * nickname as a menu row that sets the shared editing flag, and any other kind shows three switch
 * rows whose checked values come from the three passed states, each saving through an
 * AccountSession call in the session scope.
 */
package im.app.ui.group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.app.AccountSession
import im.app.ui.components.MenuRow
import im.app.ui.components.OptimisticSwitchRow
import im.core.model.GroupMember
import im.core.model.User

/** kind 0: nickname row (members = List<GroupMember>, users = Map<Long, User>); otherwise three switches backed by the Boolean states. */
@Composable
internal fun ColumnScope.GroupSettingsSectionContent(
    kind: Int,
    account: AccountSession,
    editing: MutableState<Boolean>,
    members: State<*>,
    users: State<*>,
) {
    when (kind) {
        0 -> {
            // Finds the signed-in user's own membership entry, or null when they are not in the
            // list.
            val gm = (members.value as List<GroupMember>).firstOrNull { it.userId == account.userId }
            val user = (users.value as Map<Long, User>)[account.userId]
            // A blank nickname counts as none, so nickname "" with user name "Ann" shows "Ann",
            // and with neither present the row shows an empty string.
            val current = gm?.nickname?.ifBlank { null } ?: user?.name.orEmpty()
            // Tapping the row only sets editing to true.
            MenuRow(null, "我在本群的昵称", current, false) { editing.value = true }
        }

        else -> {
            // In this branch all three states are read as Booleans: editing feeds the first
            // switch, and members and users feed the next two. Save results are ignored.
            OptimisticSwitchRow(
                title = "通知显示消息内容",
                checked = editing.value,
                enabled = true,
                save = { c: Boolean -> account.groupMessagePreviewEnabled(c) },
                scope = account.scope,
            )
            OptimisticSwitchRow(
                title = "振动",
                checked = members.value as Boolean,
                enabled = true,
                save = { c: Boolean -> account.groupMessageVibrationEnabled(c) },
                scope = account.scope,
            )
            OptimisticSwitchRow(
                title = "音视频通话邀请通知",
                checked = users.value as Boolean,
                enabled = true,
                save = { c: Boolean -> account.rtcInviteMessageEnabled(c) },
                scope = account.scope,
            )
        }
    }
}
