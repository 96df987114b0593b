/*
 * The meeting members sheet and its rows: the sheet body is MeetingMembersSheetContent; the host's
 * member menu (mute, make host, remove, invite again, admit or deny), the mute-all confirmation
 * and the settings sheet open from the flags that body raises.
 */
package im.app.ui.meeting

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.meeting.MeetingManager
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.ImIcon
import im.app.ui.components.SheetAction
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.protocol.MeetingMember

/** 会议成员面板。 */
@Composable
fun MeetingMembersSheet(session: AccountSession, onDismiss: () -> Unit, onInvite: () -> Unit, onUser: (Long?) -> Unit) {
    // While the manager's meeting state is null the sheet and every dialog below draw nothing.
    val meetings = session.meetings
    val ui = meetings.state.collectAsStateWithLifecycle().value ?: return
    val colors = LocalImColors.current
    // The viewer's own tenant id goes to the rows, which name a member's company only when it
    // differs.
    val selfTenant by session.selfTenantId.collectAsStateWithLifecycle()
    val query = remember { mutableStateOf("") }
    // These flags belong to the sheet: actionFor holds the member whose menu is open, muteAll and
    // settings open the confirmation and the settings sheet, and editTitle is only passed on to
    // the settings content.
    val actionFor = remember { mutableStateOf<MeetingMember?>(null) }
    val muteAll = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf(false) }
    val editTitle = remember { mutableStateOf(false) }
    // The body receives the flags as writable states, so a change it makes to them shows the menus
    // below on the next recomposition.
    val content = MeetingMembersSheetContent(
        ui, ui.isHost, 600f, query, selfTenant, colors, meetings, onUser, onInvite, actionFor, muteAll, settings,
    )
    ImBottomSheet(onDismiss = onDismiss) { content(this) }
    // The member menu shows while a member is set; dismissing it clears the member.
    actionFor.value?.let { member ->
        ActionSheet(
            onDismiss = { actionFor.value = null },
            actions = MemberActions(meetings, ui, member, colors),
            title = member.name,
        )
    }
    // Confirming drops the flag before the host operation starts; the request keeps
    // allowUnmuteSelf from the ui captured at this composition but takes the meeting id from
    // hostOp's current value.
    if (muteAll.value) {
        AskDialog(
            title = "全员静音",
            body = "所有成员将被静音",
            confirm = "全员静音",
            onConfirm = {
                muteAll.value = false
                meetings.hostOp("已全员静音") { current -> meetings.api.muteAll(current.meetingId, ui.meeting.settings.allowUnmuteSelf) }
            },
            onDismiss = { muteAll.value = false },
        )
    }
    if (settings.value) {
        val s = ui.meeting.settings
        // The drafts are remembered inside this branch, so each opening of the settings sheet
        // seeds them from the settings of that moment and closing forgets them.
        val muteOnJoin = remember { mutableStateOf(s.muteOnJoin) }
        val allowUnmute = remember { mutableStateOf(s.allowUnmuteSelf) }
        val locked = remember { mutableStateOf(s.locked) }
        val sheet = MeetingSettingsSheetContent(ui, muteOnJoin, meetings, s, allowUnmute, locked, colors, editTitle)
        ImBottomSheet(onDismiss = { settings.value = false }) { sheet(this) }
    }
}

/** 主持人对一个成员的操作。 */
fun MemberActions(mgr: MeetingManager, ui: MeetingManager.Ui, member: MeetingMember, colors: ImColors): List<SheetAction> =
    when (member.state) {
        "requesting" -> listOf(
            SheetAction("同意入会", false, MeetingMembersActionLambda(mgr, member, 2)),
            SheetAction("拒绝", true, MeetingMembersActionLambda(mgr, member, 1)),
        )
        "invited" -> listOf(
            SheetAction("再次邀请", false, MeetingMembersActionLambda(mgr, member, 4)),
            SheetAction("移除", true, MeetingMembersActionLambda(mgr, member, 5)),
        )
        else -> listOf(
            SheetAction("静音", false, MeetingMembersActionLambda(mgr, member, 0)),
            SheetAction("设为主持人", false, MeetingMembersActionLambda(mgr, member, 3)),
            SheetAction("移出会议", true, MeetingMembersActionLambda(mgr, member, 5)),
        )
    }

/** 成员行：头像、名字（及所属企业）、右侧内容。 */
@Composable
fun MemberRow(ui: MeetingManager.Ui, member: MeetingMember, selfTenant: Long, trailing: @Composable () -> Unit, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // MemberRowAvatar returns the avatar content, which is invoked here at once.
        MemberRowAvatar(member, 0)()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A host marker follows the name when member.userId equals the meeting's hostId; long
            // names end in an ellipsis on one line.
            Text(
                member.name + if (member.userId == ui.meeting.hostId) "（主持人）" else "",
                color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The company line needs a nonzero tenant other than the viewer's and a non-empty
            // name; a member of tenant 7 seen by a viewer of tenant 7 gets no line.
            if (member.tenantId != 0L && member.tenantId != selfTenant && member.tenantName.isNotEmpty()) {
                Text(member.tenantName, color = colors.text3, style = ImType.small, maxLines = 1)
            }
        }
        // trailing sits after the weighted column, so it keeps its own width and the name takes
        // what is left.
        trailing()
    }
}

/** 分组标题。 */
@Composable
fun BandTitle(text: String) {
    val colors = LocalImColors.current
    // Padding is larger above than below, so each title sits closer to the rows it heads.
    Box(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 6.dp)) {
        Text(text, color = colors.text3, style = ImType.note)
    }
}

/** 会议列表行左侧的图标。 */
@Composable
fun MeetingIcon(@DrawableRes icon: Int) {
    val colors = LocalImColors.current
    Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(colors.accent), contentAlignment = Alignment.Center) {
        ImIcon(icon, colors.onAccent, 22.dp)
    }
}
