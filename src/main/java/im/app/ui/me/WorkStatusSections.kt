/*
 * Compose rows for settings screens: the work-status auto-clear row, a list-end loader for drive
 * folders, group mute-all and admin entries, and an org-admin restore row. Each reads caller-owned
 * MutableState to build a MenuRow subtitle, or hands a click to session, runner or folder methods.
 */
package im.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.components.MenuRow
import im.app.ui.components.OptimisticSwitchRow
import im.app.ui.components.Spinner
import im.app.ui.drive.FolderState
import im.app.ui.drive.children
import im.app.ui.group.MuteAllGroupJob
import im.app.ui.orgadmin.Loadable
import im.app.ui.orgadmin.toggleMember
import im.app.ui.orgadmin.AdminRunner
import im.core.model.GroupInfo
import im.core.model.GroupMember
import im.core.model.OrgAdminMember
import im.core.model.User
import im.core.presentation.CalendarTime
import im.core.presentation.GroupPermissions
import im.core.presentation.WorkStatuses
import im.core.presentation.WorkStatuses.ClearOption

// 「自动清除」行：显示当前清除选项
@Composable
internal fun ColumnScope.LeaveTypeSection(
    focus: FocusManager,
    now: Long,
    clearState: MutableState<ClearOption>,
    customAtState: MutableLongState,
    busyState: MutableState<Boolean>,
    clearSheetState: MutableState<Boolean>,
) {
    val clear = clearState.value
    // 自定义清除后显示「月·日 时:分」，否则显示选项 label
    val customAt = customAtState.longValue
    // For example, CUSTOM with customAt set shows the month-day relative to today plus
    // hour:minute. CUSTOM with customAt 0 falls back to the option's label.
    val clearSub =
        if (clear == ClearOption.CUSTOM && customAt > 0L) {
            val d = CalendarTime.dateOf(customAt)
            val today = CalendarTime.dateOf(now)
            "${WorkStatuses.monthDay(d, today)} ${CalendarTime.hm(customAt)}"
        } else {
            clear.label
        }
    // 忙态时点击置 null；空闲态点击→打开清除选项
    val openClear =
        if (busyState.value) {
            null
        } else {
            // Clears focus before opening the sheet. The lambda is remembered per FocusManager, so
            // it is reused across recompositions.
            remember(focus) { { focus.clearFocus(); clearSheetState.value = true } }
        }
    MenuRow(null, "自动清除", clearSub, false, onClick = openClear)
}

// 列表末尾的加载项：cursor 变化时加载，期间显示 Spinner
@Composable
private fun LazyItemScope.DrivePermsSection(
    folder: FolderState,
    session: AccountSession,
    now: Long,
    onClose: () -> Unit,
    menu: MutableState<*>,
    loadingFolder: MutableState<*>,
) {
    val cursor = folder.cursor
    // LaunchedEffect cancels a running loadMore and starts a new one each time cursor changes, so
    // one load runs per cursor value.
    LaunchedEffect(cursor) {
        val page = session.drive.api.children(now, cursor)
        folder.items = folder.items + page.items
        folder.cursor = page.nextCursor
    }
    // The spinner is always drawn; the item stays visible as long as the caller keeps it in the
    // list.
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { Spinner(18.dp) }
}

// 群设置：全员禁言开关；可设管理员时另有「群管理员」入口
@Composable
private fun ColumnScope.GroupInfoSection(
    info: GroupInfo,
    perms: GroupPermissions,
    session: AccountSession,
    now: Long,
    onOpenMembers: () -> Unit,
    membersState: MutableState<List<GroupMember>>,
) {
    // 开关失败时的提示，由切换回调写入
    val failure = remember { arrayOfNulls<String>(1) }
    // The toggle callback (MuteAllGroupJob) stores a failure text in failure[0], and the last lambda
    // reads that slot back after the switch runs on session.scope. The switch is enabled only when
    // canSetAdmins is true.
    OptimisticSwitchRow(
        "全员禁言",
        info.muteAll,
        perms.canSetAdmins,
        { on: Boolean -> MuteAllGroupJob(failure, session, now).invoke(on) },
        session.scope,
        { failure[0] },
    )
    if (perms.canSetAdmins) {
        // 管理员人数（role == 2）/3
        val adminCount = membersState.value.count { it.role == 2 }
        val onGroupAdmins = remember(onOpenMembers) { { onOpenMembers() } }
        // For example, three members with role 2 show "3/3".
        MenuRow(null, "群管理员", "$adminCount/3", false, onClick = onGroupAdmins)
    }
}

// 「恢复在职」行：执行中显示等待文案
@Composable
private fun ColumnScope.RestoreActiveSection(
    runner: AdminRunner,
    session: AccountSession,
    now: Long,
    memberState: MutableState<*>,
    member: OrgAdminMember,
    user: User,
) {
    val title = if (runner.busy) "请稍候…" else "恢复在职"
    // now is part of the keys, so the lambda is rebuilt when now changes and restoreActive always
    // gets the current value.
    val onRestore =
        remember(runner, session, now, memberState, member, user) {
            { runner.run { toggleMember(session, now, member, user, memberState as MutableState<Loadable<OrgAdminMember>>, false) } }
        }
    // The click handler stays attached while busy; only the title changes.
    MenuRow(null, title, null, false, onClick = onRestore)
}
