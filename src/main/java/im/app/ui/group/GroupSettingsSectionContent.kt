/*
 * Draws the group's own setting rows into the caller's column: the name row, an optional QR row
 * and the notice block. Taps only set the shared editing flag to true or call the supplied
 * callbacks. The permissions object decides which rows respond. A dissolved group gets a suffix on
 * its name and no QR row. The function of the same name draws, by kind, the user's in-group
 * nickname row or the three notification switches.
 */
package im.app.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jk.im.R

import im.app.ui.components.ImIcon
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.GroupInfo
import im.core.presentation.GroupPermissions
import androidx.compose.runtime.State
import im.app.AccountSession
import im.app.ui.components.OptimisticSwitchRow
import im.core.model.GroupMember
import im.core.model.User

/** 群聊设置分区：只放群本身属性（名称/二维码/公告）。 */
internal class GroupSettingsSectionContent(
    private val group: GroupInfo,
    private val permissions: GroupPermissions,
    private val editing: MutableState<Boolean>,
    private val isMember: Boolean,
    private val openQr: () -> Unit,
    private val openNotice: () -> Unit,
    private val colors: ImColors,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val t = group
        // When the user cannot rename, the row still shows its arrow but gets a null onClick. A
        // permitted tap only sets editing to true.
        MenuRow(
            null,
            "群聊名称",
            if (t.isDissolved) "${t.name}（已解散）" else t.name,
            onClick = if (permissions.canRename) ({ editing.value = true }) else null,
        )
        // The QR row is shown only to members, and only while the group is not dissolved.
        if (isMember && !t.isDissolved) GroupQrRow(openQr)

        // 群公告：有权限或已有公告才可点，可点时标题旁露小箭头。
        val notice = t.notice
        // Example: a member without edit rights and with a blank notice gets false, so the block
        // ignores taps and no chevron shows. A non-blank notice makes it true.
        val canOpenNotice = permissions.canEditNotice || !notice.isBlank()
        // On a tap, editors also set editing to true before openNotice runs. Users who cannot edit
        // only open the notice.
        Column(
            (androidx.compose.ui.Modifier.fillMaxWidth())
                .clickable(enabled = canOpenNotice, onClick = {
                    if (permissions.canEditNotice) editing.value = true
                    openNotice()
                })
                .padding(horizontal = PAGE_GUTTER, vertical = 13.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("群公告", Modifier.weight(1f),
                    color = colors.text, style = ImType.panel)
                if (canOpenNotice) {
                    ImIcon(R.drawable.ic_chevron_right, colors.text5, 18.dp)
                }
            }
            Text(
                text = notice.ifBlank {
                    if (permissions.canEditNotice) "未设置，点击发布公告" else "暂无公告"
                },
                modifier = Modifier.padding(top = 4.dp),
                color = colors.text3,
                style = ImType.caption,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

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
