/*
 * The org member picker as a bottom sheet (chooseOrgMembers, calendar attendees): it loads the org
 * snapshot, builds the OrgPick of the request's root and lays out OrgMemberPickerSheetContent, plus
 * the rows that content is made of: the 组织架构 / 联系人 tabs, the breadcrumb, department rows
 * (to pick or to enter), person rows, the contact list and the list of what is picked. A toggle
 * that would pass a limit shows its hint instead.
 */
package im.app.ui.container

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.CheckCircle
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.ImIcon
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.components.SearchField
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.jsapi.OrgMemberChoice
import im.core.model.Department
import im.core.model.Friend
import im.core.model.User
import im.core.presentation.OrgPick
import im.core.presentation.OrgSelection
import im.core.presentation.OrgToggle

/** The org snapshot the picker works on: the departments and each user's department ids. */
typealias OrgSnapshot = Pair<List<Department>, Map<Long, List<Long>>>

/** A friend as the contact list knows it (its remark). */
typealias FriendInfo = Friend

/**
 * Shows the picker for [request]; [list] is the contact list offered in a second tab when [flag]
 * is set. [onPick] hears the selection when confirmed, [onDismiss] when the sheet is gone.
 */
@Composable
fun OrgMemberPickerSheet(
    session: AccountSession,
    request: OrgMemberPickRequest,
    list: List<User>,
    flag: Boolean,
    onPick: (OrgSelection) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = LocalImColors.current
    val options = request.options
    val snapshot = remember { mutableStateOf<OrgSnapshot?>(null) }
    LaunchedEffect(session) { loadOrgSnapshot(session, snapshot) }
    val usersNow by session.users.collectAsStateWithLifecycle()
    val users = remember { mutableStateOf<Map<Long, User>>(emptyMap()) }
    users.value = usersNow
    val friendsNow by session.friendMap.collectAsStateWithLifecycle()
    val friendMap = remember { mutableStateOf<Map<Long, Friend>>(emptyMap()) }
    friendMap.value = friendsNow
    val selfTenant by session.selfTenantId.collectAsStateWithLifecycle()
    val pick by produceState<OrgPick?>(null, snapshot.value, usersNow, selfTenant) {
        buildOrgPick(snapshot, users, selfTenant, options)
    }
    val done = remember(request) { mutableStateOf(false) }
    val currentState = remember(request) { mutableStateOf(0L) }
    val reviewing = remember(request) { mutableStateOf(false) }
    val query = remember(request) { mutableStateOf("") }
    val friendTab = remember(request) { mutableStateOf(false) }
    val height = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
    ImBottomSheet({ if (!done.value) request.result.complete(null); onDismiss() }) { sheet ->
        val p = pick
        if (p == null) {
            Box(Modifier.fillMaxWidth().heightIn(min = height)) { LoadingState() }
            return@ImBottomSheet
        }
        val selection = remember(request) {
            mutableStateOf(OrgSelection(options.preselected.mapNotNull { users.value[it] }, options.preselectedDeptIds.mapNotNull { p.index.byId[it] }))
        }
        LaunchedEffect(p) { if (currentState.value == 0L) currentState.value = p.start }
        OrgMemberPickerSheetContent(
            sheet, p, options, false,
            height, currentState, reviewing, query, if (flag) list else null, c, friendTab,
            snapshot.value?.first.orEmpty(), selfTenant, session, request,
            { selection.value.let(onPick); onDismiss() },
            selection, users, friendMap, done,
            { deptId -> deptId in p.scope }, "全部",
        )
    }
}

/** Whether user [id] / department [id] is picked. */
fun OrgSelection.hasUser(id: Long): Boolean = users.any { it.userId == id }
fun OrgSelection.hasDept(id: Long): Boolean = depts.any { it.deptId == id }

/** Completes the request with the selection. */
fun OrgMemberPickRequest.complete(selection: OrgSelection) {
    result.complete(selection)
}

/** Applies a picker toggle: a changed selection is kept, a full one shows its hint. */
fun applyToggle(selection: MutableState<OrgSelection>, toggle: OrgToggle) {
    when (toggle) {
        is OrgToggle.Changed -> selection.value = toggle.selection
        is OrgToggle.Full -> Toasts.show(toggle.hint)
    }
}

/** 组织架构 / 联系人. */
@Composable
fun PickerTabs(friendTab: Boolean, onChange: (Boolean) -> Unit) {
    val c = LocalImColors.current
    Row(Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
        for ((friends, label) in listOf(false to "组织架构", true to "联系人")) {
            Box(Modifier.weight(1f).fillMaxHeight().clickable { onChange(friends) }, contentAlignment = Alignment.Center) {
                Text(label, color = if (friendTab == friends) c.accent else c.text2, style = ImType.panel)
            }
        }
    }
}

/** The trail from the start department to the one shown; a tap goes back to that one. */
@Composable
fun Crumbs(ids: List<Long>, label: (Long) -> String, onTap: (Long) -> Unit) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ids.forEachIndexed { i, id ->
            val last = i == ids.lastIndex
            Text(
                label(id), Modifier.clickable(enabled = !last) { onTap(id) },
                color = if (last) c.text else c.link, style = ImType.caption,
            )
            if (!last) ImIcon(R.drawable.ic_chevron_right, c.text5, 14.dp)
        }
    }
}

/** A department found by search, picked by a tap. */
@Composable
fun DeptPickRow(dept: OrgPick.DeptEntry, highlight: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    DeptNavRow(dept, true, selected, enabled, onClick) { if (enabled) onClick() }
}

/** A department of a level: its check (when departments can be picked) and the way into it. */
@Composable
fun DeptNavRow(dept: OrgPick.DeptEntry, showToggle: Boolean, selected: Boolean, enabled: Boolean, onSelect: () -> Unit, onEnter: () -> Unit) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(enabled = dept.enterable || (showToggle && enabled)) {
            if (dept.enterable) onEnter() else onSelect()
        }.padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showToggle) {
            Box(Modifier.clickable(enabled = enabled, onClick = onSelect)) { CheckCircle(selected, enabled) }
            Spacer(Modifier.width(12.dp))
        }
        ImIcon(R.drawable.ic_folder, c.accent, 22.dp)
        Spacer(Modifier.width(12.dp))
        Text("${dept.dept.name}（${dept.count}）", Modifier.weight(1f), color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (dept.enterable) ImIcon(R.drawable.ic_chevron_right, c.text5, 18.dp)
    }
    RowDivider()
}

/** A person: check, avatar, name (我 for oneself); disabled ones cannot be changed. */
@Composable
fun UserPickRow(user: User, highlight: String, isSelf: Boolean, selected: Boolean, disabled: Boolean, onClick: () -> Unit) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(enabled = !disabled, onClick = onClick).padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CheckCircle(selected || disabled, !disabled)
        Spacer(Modifier.width(12.dp))
        MemberRowAvatar(user, 0).invoke()
        Spacer(Modifier.width(12.dp))
        Text(if (isSelf) user.name + "（我）" else user.name, Modifier.weight(1f), color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    RowDivider()
}

/** One person of the contact list, under the name the list shows. */
@Composable
fun MemberRow(u: User, query: String, options: OrgMemberChoice.Options, selection: OrgSelection, selfId: Long, onTap: () -> Unit) {
    UserPickRow(u, query, u.userId == selfId, selection.hasUser(u.userId), u.userId in options.disabled, onTap)
}

/** A letter or month heading over a group of rows. */
@Composable
fun MonthHeader(text: String) {
    val c = LocalImColors.current
    Text(text, Modifier.fillMaxWidth().background(c.surfaceSoft).padding(horizontal = PAGE_GUTTER, vertical = 4.dp), color = c.text4, style = ImType.meta)
}

/** The contacts tab: friends sorted by the name shown, with a search. */
@Composable
fun FriendList(
    list: List<User>,
    friendMap: Map<Long, FriendInfo>,
    selfTenant: Long,
    options: OrgMemberChoice.Options,
    selection: OrgSelection,
    selfId: Long,
    query: String,
    onQuery: (String) -> Unit,
    onTap: (User) -> Unit,
) {
    val q = query.trim()
    val shown = remember(list, friendMap, q) {
        list.filter { q.isEmpty() || `FriendList$label`(friendMap, selfTenant, it).contains(q, ignoreCase = true) }
            .sortedWith(FriendListSortComparator(friendMap, selfTenant))
    }
    Column(Modifier.fillMaxHeight()) {
        SearchField(query, onQuery, "搜索联系人", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        LazyColumn(Modifier.weight(1f)) {
            OrgMemberFriendListContent(shown, q, options, selection, selfId, onTap, friendMap, selfTenant).invoke(this)
        }
    }
}

/** The name a contact is listed under: the remark, else the name, with the organization when it is another one. */
fun `FriendList$label`(friendMap: Map<Long, FriendInfo>, selfTenant: Long, u: User): String {
    val name = friendMap[u.userId]?.remark?.takeIf { it.isNotEmpty() } ?: u.name
    return if (u.tenantId != 0L && selfTenant != 0L && u.tenantId != selfTenant && u.tenantName.isNotEmpty()) "$name@${u.tenantName}" else name
}

/** What is picked, with a way to take each out. */
@Composable
fun SelectedList(pick: OrgPick, selection: OrgSelection, users: Map<Long, User>, depts: List<Department>, removeUser: (Long) -> Unit, removeDept: (Long) -> Unit) {
    val c = LocalImColors.current
    val deptById = remember(depts) { depts.associateBy { it.deptId } }
    LazyColumn(Modifier.fillMaxWidth()) {
        items(selection.depts, key = { (1L shl 60) or it.deptId }) { d ->
            RemovableRow(deptById[d.deptId]?.name ?: d.name) { removeDept(d.deptId) }
        }
        items(selection.users, key = { it.userId }) { u ->
            RemovableRow(users[u.userId]?.name ?: u.name) { removeUser(u.userId) }
        }
        if (selection.users.isEmpty() && selection.depts.isEmpty()) {
            item { Text("还没有选择", Modifier.fillMaxWidth().padding(24.dp), color = c.text4, style = ImType.caption, textAlign = TextAlign.Center) }
        }
    }
}

@Composable
private fun RemovableRow(label: String, onRemove: () -> Unit) {
    val c = LocalImColors.current
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Box(Modifier.clickable(onClick = onRemove).padding(8.dp)) { ImIcon(R.drawable.ic_close, c.text4, 18.dp) }
    }
    Divider()
}
