/*
 * The group pages: my groups, the group settings page (name, notice, QR code, own nickname,
 * conversation switches, mute-all, members, leave or dissolve), the member list with the owner's
 * and admins' actions, the notice page, the member picker that creates a group or invites into
 * one, and the face-to-face group (four digits near each other). They are built from the helpers
 * beside this file: runGroupAction, saveGroupNotice, groupMemberAction, loadExistingMembers,
 * PickMembersTopBarAction, locatePosition, enterRoom, observeRoom, joinRoom and LeaveOnDispose.
 */
package im.app.ui.group

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.FriendRepositoryAcceptLambda
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.Avatar
import im.app.ui.components.BusyMask
import im.app.ui.components.CheckCircle
import im.app.ui.components.EmptyState
import im.app.ui.components.GroupAvatar
import im.app.ui.components.ImTextField
import im.app.ui.components.InputSheet
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.PrimaryButton
import im.app.ui.components.RowDivider
import im.app.ui.components.SearchField
import im.app.ui.components.Section
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.SheetAction
import im.app.ui.components.SwitchRow
import im.app.ui.components.TextLink
import im.app.ui.components.Toasts
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.GroupInfo
import im.core.model.GroupMember
import im.core.model.GroupRole
import im.core.model.User
import im.core.presentation.GroupPermissionsOf
import im.core.presentation.OrgTree
import im.core.presentation.ProfileRules
import im.core.sync.GroupResult
import im.core.sync.setMuteAll
import im.data.network.GroupEntryApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/** The text for a failed group operation; [personal] words it for a personal-space group. */
fun groupError(r: GroupResult.Failed, personal: Boolean): String = when (r.code) {
    // Each listed code has its own message, and only 5001 depends on personal. Any other code
    // falls through to the last branch: a negative code such as -1 gives the network message,
    // while zero or a positive code such as 4006 gives the generic retry message.
    1004 -> "操作太频繁，请稍后再试"
    4001 -> "你已不在该群聊中"
    4002 -> "该群聊已解散"
    4003 -> "群人数已满"
    4004 -> "群主需先转让群后才能退出"
    4005 -> "二维码已失效"
    4008 -> "你没有权限进行这个操作"
    // personal is true when the caller's group has tenantKind 3, as GroupSettingsScreen and
    // GroupMembersScreen compute it.
    5001 -> if (personal) "该群聊已不可用" else "群所属企业已停用"
    5012 -> "对方已不在企业中"
    18000 -> "你的账号已被限制，暂时不能进行这个操作"
    else -> if (r.code < 0) "网络不可用，请稍后再试" else "操作没有成功，请稍后再试"
}

/** A group's line in a list: avatar, name and member count. */
@Composable
fun GroupRow(group: GroupInfo, isLast: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GroupAvatar(group, PERSON_AVATAR)
            Spacer(Modifier.width(12.dp))
            // ifEmpty only replaces an empty name, so a name made of spaces is shown as it is.
            Text(group.name.ifEmpty { "群聊" }, Modifier.weight(1f), color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${group.memberCount}人", color = colors.text4, style = ImType.caption)
        }
        // The row for the last item gets no divider, so the list does not end with a line.
        if (!isLast) RowDivider()
    }
}

/** My groups: every group I am in that is not dissolved; a tap opens its chat. */
@Composable
fun MyGroupsScreen(account: AccountSession, onBack: () -> Unit, openChat: (Long) -> Unit) {
    val colors = LocalImColors.current
    // The initial null stands for "not loaded yet", which is different from an empty list of
    // groups.
    val groups by remember(account) { account.db.groups.observeAll() }.collectAsStateWithLifecycle(null)
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("我的群组", onBack)
        // Dissolved groups are dropped and the rest are sorted by name again on every
        // recomposition. A null source stays null so the when below can tell loading apart from
        // empty.
        val list = groups?.filter { !it.isDissolved }?.sortedBy { it.name }
        when {
            // While loading, nothing is drawn under the app bar, so the empty state does not flash
            // before the data arrives.
            list == null -> Unit
            list.isEmpty() -> EmptyState(R.drawable.ic_groups, "还没有群组")
            else -> LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
                // Items are keyed by groupId. isLast is true for the item equal to the list's last
                // element, and a tap passes the group's cid to openChat without checking it.
                items(list, key = { it.groupId }) { g ->
                    GroupRow(g, g == list.last()) { openChat(g.cid) }
                }
            }
        }
    }
}

/**
 * The group's settings page. [openQr], [openNotice], [openMembers] and [openInvite] open the
 * group's other pages, [openProfile] a member, [openSearch] the chat history search of the
 * group's conversation; [onLeft] runs once I left or dissolved the group.
 */
@Composable
fun GroupSettingsScreen(
    session: AccountSession,
    groupId: Long,
    onBack: () -> Unit,
    openProfile: (Long) -> Unit,
    openMembers: () -> Unit,
    openSearch: (Long) -> Unit,
    openQr: () -> Unit,
    openInvite: () -> Unit,
    openNotice: () -> Unit,
    onLeft: () -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val group by remember(groupId) { session.db.groups.observe(groupId) }.collectAsStateWithLifecycle(null)
    val members = remember(groupId) { session.db.groups.observeMembers(groupId) }.collectAsStateWithLifecycle(emptyList())
    val users = session.users.collectAsStateWithLifecycle()
    val busy = remember { mutableStateOf(false) }
    // alive is a one-element array, so GroupJoinDisposable and every runGroupAction launched from
    // this page share the same flag by reference, and changing it never triggers a recomposition.
    val alive = remember { booleanArrayOf(true) }
    DisposableEffect(Unit) { GroupJoinDisposable(alive) }
    // The name and nickname editors; a dialog asks before "leave" or "dissolve".
    val renaming = remember { mutableStateOf(false) }
    val nicknaming = remember { mutableStateOf(false) }
    var asking by remember { mutableStateOf<String?>(null) }
    // Keyed on groupId, so the refresh job is cancelled and started again when another group is
    // shown.
    LaunchedEffect(groupId) { RefreshGroupMembersJob(session, groupId).invoke(this) }
    // Keyed on the member list, so ensureGroupMembers runs again whenever the observed members
    // change.
    LaunchedEffect(members.value) { ensureGroupMembers(session, members) }
    val g = group
    Column(Modifier.fillMaxSize().background(colors.surfaceSoft)) {
        SecondaryAppBar("群聊信息", onBack)
        // Until the group row is loaded, only the app bar is drawn. The busy mask at the end is
        // still evaluated.
        if (g == null) return@Column
        val conv by remember(g.cid) { session.db.conversations.observe(g.cid) }.collectAsStateWithLifecycle(null)
        val mine = members.value.firstOrNull { it.userId == session.userId }
        // A missing conversation row does not count against membership, but my own member row is
        // required. For example, conv null with my row present gives true, and conv.isMember false
        // gives false whatever the rows say.
        val isMember = conv?.isMember != false && mine != null
        val perm = GroupPermissionsOf.of(g, session.userId, isMember, mine?.role ?: 0)
        val personal = g.tenantKind == 3
        // busy is set before the coroutine is launched, so the mask shows in the same frame as the
        // tap. runGroupAction receives busy, alive, the action, the done callback and the error
        // wording for this group's kind.
        val run: (suspend () -> GroupResult<*>, () -> Unit) -> Unit = { block, done ->
            busy.value = true
            scope.launch { runGroupAction(busy, alive, block, done) { groupError(it, personal) } }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Section(first = true) {
                // The first members with the invite and remove tiles.
                Row(Modifier.fillMaxWidth().padding(PAGE_GUTTER), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // One avatar fewer is shown when the remove link is also shown. With canRemove
                    // there are three avatars plus the invite and remove links; otherwise there
                    // are four avatars plus at most the invite link.
                    members.value.take(if (perm.canRemove) 3 else 4).forEach { m ->
                        val u = users.value[m.userId]
                        Column(Modifier.width(56.dp).clickable { openProfile(m.userId) }, horizontalAlignment = Alignment.CenterHorizontally) {
                            // An unknown user gets an empty name for the avatar, while the caption
                            // below falls back to the id label.
                            Avatar(u?.name ?: "", m.userId, 48.dp)
                            Text(m.nickname.ifBlank { u?.name ?: "用户${m.userId}" }, color = colors.text3, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    if (perm.canInvite) TextLink("邀请", Modifier.padding(top = 14.dp), openInvite)
                    if (perm.canRemove) TextLink("移除", Modifier.padding(top = 14.dp), openMembers)
                }
                // The count comes from the locally stored member rows, not from a server total.
                MenuRow(null, "全部群成员", "${members.value.size}人", false, false, openMembers)
            }
            Section {
                // GroupSettingsSectionContent returns a function that is invoked at once with the
                // Section's receiver.
                GroupSettingsSectionContent(g, perm, renaming, isMember, openQr, openNotice, colors)(this)
                if (isMember) GroupSettingsSectionContent(0, session, nicknaming, members, users)
            }
            Section {
                MenuRow(null, "查找聊天记录", null, false, false) { openSearch(g.cid) }
            }
            if (isMember) Section {
                // Both conversation switches act on the chat id g.cid through groups.call and pass
                // an empty done callback. The switch state follows conv, so it only changes once
                // the stored conversation changes.
                SwitchRow("置顶聊天", conv?.isTop == true) { on -> run({ session.client.groups.call { session.setTop(g.cid, on) } }) {} }
                SwitchRow("消息免打扰", conv?.isMuted == true) { on -> run({ session.client.groups.call { session.setMuted(g.cid, on) } }) {} }
                if (perm.canMute) {
                    // Mute-all is addressed by groupId, not by the chat id, and is shown only to
                    // members with canMute.
                    SwitchRow("全员禁言", g.muteAll) { on -> run({ session.client.groups.call { setMuteAll(session.client.groups, groupId, on) } }) {} }
                }
            }
            if (isMember) {
                Spacer(Modifier.height(24.dp))
                Column(Modifier.padding(horizontal = PAGE_GUTTER), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The buttons only set asking; the action runs from the AskDialog below once
                    // it is confirmed.
                    if (perm.canDissolve) SecondaryButton("解散群聊", { asking = "dissolve" }, Modifier.fillMaxWidth())
                    if (perm.canLeave) SecondaryButton("退出群聊", { asking = "leave" }, Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        // Each sheet closes itself before the action is launched. The name is sent trimmed.
        if (renaming.value) InputSheet("修改群聊名称", g.name, { renaming.value = false }, { text ->
            renaming.value = false
            run({ session.renameGroup(true, groupId, text.trim()) }) {}
        }, placeholder = "群聊名称")
        // canConfirm always returns true, so an empty or blank nickname can be confirmed; it is
        // trimmed before it is sent.
        if (nicknaming.value) InputSheet("我在本群的昵称", mine?.nickname.orEmpty(), { nicknaming.value = false }, { text ->
            nicknaming.value = false
            run({ session.client.groups.call { FriendRepositoryAcceptLambda(8, groupId, text.trim(), session.client.groups).invoke() } }) {}
        }, placeholder = "昵称", canConfirm = { true })
        asking?.let { what ->
            val dissolve = what == "dissolve"
            AskDialog(
                if (dissolve) "解散群聊" else "退出群聊",
                if (dissolve) "解散后，所有成员将被移出群聊，且不能恢复。" else "退出后，将不再接收此群聊的消息。",
                if (dissolve) "解散" else "退出",
                {
                    // The dialog is dismissed first. onLeft is passed as the done callback, so the
                    // page only moves on through runGroupAction.
                    asking = null
                    run({ session.leaveOrDissolveGroup(groupId, dissolve) }, onLeft)
                },
                { asking = null },
                danger = true,
            )
        }
    }
    // The mask sits outside the Column and is drawn over the whole page, app bar included.
    if (busy.value) BusyMask()
}

/** A member's role or mute mark in the member list. */
@Composable
fun MemberRoleLabel(member: GroupMember, now: Long) {
    val colors = LocalImColors.current
    // The role is checked before the mute time, so a muted owner or admin still shows the role
    // label. For example, role 1 with mutedUntil after now shows the mute label.
    val text = when {
        member.role == 3 -> "群主"
        member.role == 2 -> "管理员"
        member.mutedUntil > now -> "禁言中"
        else -> return
    }
    Text(text, color = colors.text4, style = ImType.caption)
}

/**
 * The group's members. With [transfer] a tap picks the new owner; otherwise the owner and admins
 * get a sheet of actions for the members they manage, and [admins] starts on the admin choice.
 */
@Composable
fun GroupMembersScreen(
    session: AccountSession,
    groupId: Long,
    transfer: Boolean,
    onBack: () -> Unit,
    openProfile: (Long) -> Unit,
    admins: Boolean,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val group = remember(groupId) { session.db.groups.observe(groupId) }.collectAsStateWithLifecycle(null)
    val members = remember(groupId) { session.db.groups.observeMembers(groupId) }.collectAsStateWithLifecycle(emptyList())
    val users = session.users.collectAsStateWithLifecycle()
    val selfTenant = session.selfTenantId.collectAsStateWithLifecycle()
    // target holds the member chosen in transfer mode until the confirm dialog closes. manage
    // holds the member whose action sheet is open.
    val target = remember { mutableStateOf<GroupMember?>(null) }
    val manage = remember { mutableStateOf<GroupMember?>(null) }
    val busy = remember { mutableStateOf(false) }
    // failed is set by loadMembersFailed, and the retry state appears only when it is set and
    // nothing is shown.
    val failed = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    LaunchedEffect(groupId) { loadMembersFailed(session, groupId, failed) }
    LaunchedEffect(members.value) { ensureGroupMembers(session, members) }
    val g = group.value
    val mine = members.value.firstOrNull { it.userId == session.userId }
    // Until the group row exists, permissions are NONE, so no management actions are offered.
    val perm = if (g == null) GroupPermissionsOf.NONE else GroupPermissionsOf.of(g, session.userId, mine != null, mine?.role ?: 0)
    // now is read on every recomposition. It decides both the mute labels and the end of the
    // one-day mute.
    val now = System.currentTimeMillis()
    // Every member action closes the dialog and the sheet and then raises busy. On success it
    // shows the done text, reloads the members from offset 0, and leaves the page only when leave
    // is true.
    val run: (suspend () -> Any?, String, Boolean) -> Unit = { block, done, leave ->
        manage.value = null
        target.value = null
        busy.value = true
        scope.launch {
            // finally clears busy whether the block returns, throws or is cancelled, so the mask
            // cannot stay up.
            try {
                when (val r = block()) {
                    is GroupResult.Failed -> Toasts.show(groupError(r, g?.tenantKind == 3))
                    else -> {
                        Toasts.show(done)
                        // The reload is awaited before onBack, so the list is refreshed before the
                        // page closes.
                        session.client.groups.loadMembers(groupId, 0L)
                        if (leave) onBack()
                    }
                }
            } finally {
                busy.value = false
            }
        }
    }
    // leave is true only for kind 0, the kind the transfer dialog passes, so a completed transfer
    // closes this page.
    val act: (GroupMember, Int, String) -> Unit = { m, kind, done ->
        run({ groupMemberAction(session, groupId, m, kind) }, done, kind == 0)
    }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        // transfer takes precedence over admins when choosing the title.
        SecondaryAppBar(if (transfer) "选择新群主" else if (admins) "设置管理员" else "群成员（${members.value.size}）", onBack)
        SearchField(query, { query = it }, "搜索", Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        // The query is trimmed before the match, but a blank query shows everyone. A member with
        // no nickname and no known user has an empty name, so it only appears when the query is
        // blank.
        val shown = members.value.filter { m ->
            val name = m.nickname.ifBlank { users.value[m.userId]?.name.orEmpty() }
            query.isBlank() || name.contains(query.trim())
        }.filter { !transfer || it.userId != session.userId }
        // An empty result after a failed load shows a retry state. An empty result that did not
        // fail, such as a search with no match, shows an empty list.
        if (shown.isEmpty() && failed.value) {
            // Retry runs loadMembersFailed again on the page scope with the same failed state.
            EmptyState(R.drawable.ic_cloud_off, "群成员加载失败", actionLabel = "重试", onAction = { scope.launch { loadMembersFailed(session, groupId, failed) } })
        } else LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
            items(shown, key = { it.userId }) { m ->
                val user = users.value[m.userId]
                val name = m.nickname.ifBlank { user?.name ?: "用户${m.userId}" }
                // The organisation suffix is preferred. When it is empty, the IM id label of a
                // known user is used, and an unknown user gets no subtitle.
                val subtitle = OrgTree.suffix(user, selfTenant.value).ifEmpty { user?.let(ProfileRules::imIdLabel).orEmpty() }
                // In admin mode, a member other than role 3 is toggled directly: role 2 sends kind
                // 1, and any other role sends kind 2. Every other tap goes to MemberClickAction.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 60.dp)
                        .clickable(onClick = if (admins && perm.canSetAdmins && m.role != 3) {
                            { act(m, if (m.role == 2) 1 else 2, if (m.role == 2) "已取消管理员" else "已设为管理员") }
                        } else MemberClickAction(transfer, m, session, perm, openProfile, target, manage))
                        .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar prefers the user's own name over the group nickname.
                    Avatar(user?.name ?: name, m.userId, PERSON_AVATAR)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(name, color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (subtitle.isNotEmpty()) Text(subtitle, color = colors.text3, style = ImType.caption, maxLines = 1)
                    }
                    MemberRoleLabel(m, now)
                }
            }
        }
    }
    target.value?.let { m ->
        val name = m.nickname.ifBlank { users.value[m.userId]?.name ?: "用户${m.userId}" }
        // Confirming sends kind 0 with the transfer text, which also closes the page after
        // success.
        AskDialog("转让群主", "确定把群主转让给「$name」吗？转让后你将成为普通成员。", "转让", { act(m, 0, "已转让") }, { target.value = null })
    }
    // listOfNotNull drops the entries that are not allowed. The mute entry is always present,
    // either to lift a current mute or to add one.
    manage.value?.let { m ->
        ActionSheet({ manage.value = null }, listOfNotNull(
            if (perm.canSetAdmins && m.role == GroupRole.MEMBER) SheetAction("设为管理员") { act(m, 2, "已设为管理员") } else null,
            if (perm.canSetAdmins && m.role == 2) SheetAction("取消管理员") { act(m, 1, "已取消管理员") } else null,
            if (m.mutedUntil > now) SheetAction("解除禁言") { act(m, 3, "已解除禁言") }
            else SheetAction("禁言一天") { run({ session.client.groups.muteMember(groupId, m.userId, now + 24 * 3600_000L) }, "已禁言", false) },
            if (perm.canRemove) SheetAction("移出群聊", danger = true) { act(m, 4, "已移出") } else null,
        ))
    }
    if (busy.value) BusyMask()
}

/** Edits one text in a dialog: [onTextChange] follows the typing, [onConfirm] gets the result. */
@Composable
fun TextEditDialog(
    text: String,
    label: String,
    singleLine: Boolean,
    maxLength: Int,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    enabled: Boolean = true,
    placeholder: String = "",
    onTextChange: (String) -> Unit = {},
) {
    // The dialog does not hold the text itself. Confirm sends whatever text the caller currently
    // passes in.
    AskDialog(label, null, "保存", { onConfirm(text) }, onDismiss, confirmEnabled = enabled) {
        // Input is cut to maxLength before it reaches onTextChange; for example, pasting 1,200
        // characters with a limit of 1,000 keeps the first 1,000. If the caller ignores
        // onTextChange, the field does not change.
        ImTextField(
            text, { onTextChange(it.take(maxLength)) }, Modifier.fillMaxWidth(),
            placeholder = placeholder, singleLine = singleLine, minHeight = if (singleLine) 44.dp else 120.dp,
        )
    }
}

/** The group notice: read by every member, edited by the owner and admins. */
@Composable
fun GroupNoticeScreen(session: AccountSession, groupId: Long, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val group by remember(groupId) { session.db.groups.observe(groupId) }.collectAsStateWithLifecycle(null)
    val members = remember(groupId) { session.db.groups.observeMembers(groupId) }.collectAsStateWithLifecycle(emptyList())
    val draft = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val alive = remember { booleanArrayOf(true) }
    DisposableEffect(Unit) { GroupJoinDisposable(alive) }
    // Keyed on groupId, so the notice is fetched again whenever another group is shown.
    LaunchedEffect(groupId) { refreshGroupNotice(session, groupId) }
    val g = group
    val mine = members.value.firstOrNull { it.userId == session.userId }
    // As on the member page, permissions stay NONE until the group row loads, which hides the edit
    // link.
    val perm = if (g == null) GroupPermissionsOf.NONE else GroupPermissionsOf.of(g, session.userId, mine != null, mine?.role ?: 0)
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("群公告", onBack, actions = {
            if (perm.canEditNotice) TextLink("编辑", Modifier.padding(end = 16.dp)) {
                // The draft is seeded from the stored notice on every tap of the edit link, so an
                // earlier unsaved draft is dropped.
                draft.value = g?.notice.orEmpty()
                editing.value = true
            }
        })
        val notice = g?.notice.orEmpty()
        if (notice.isBlank()) {
            EmptyState(R.drawable.ic_campaign, if (perm.canEditNotice) "未设置，点击「编辑」发布公告" else "暂无公告")
        } else {
            Text(notice, Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(PAGE_GUTTER), color = colors.text, style = ImType.body)
        }
    }
    if (editing.value) {
        // The notice is multi-line and limited to 1,000 characters. Save is disabled while busy.
        TextEditDialog(draft.value, "编辑群公告", false, 1000, { editing.value = false }, { text ->
            editing.value = false
            busy.value = true
            // The dialog is closed and busy is raised before saving. saveGroupNotice gets the
            // draft, editing and busy states, together with alive.
            scope.launch { saveGroupNotice(session, groupId, text, alive, draft, editing, busy) }
        }, !busy.value, "公告内容", { draft.value = it })
    }
    if (busy.value) BusyMask()
}

/**
 * Picks members: with [PickMode.CREATE_GROUP] the picked people start a new group, with
 * [PickMode.INVITE] they are invited into group [sourceGid], whose members cannot be picked again.
 */
@Composable
fun PickMembersScreen(
    account: AccountSession,
    mode: PickMode,
    sourceGid: Long,
    onBack: () -> Unit,
    openChat: (Long) -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val users by account.users.collectAsStateWithLifecycle()
    val friends by account.friendMap.collectAsStateWithLifecycle()
    // Selected ids are kept in tap order. Tapping again removes the id.
    val selected = remember { mutableStateOf<List<Long>>(emptyList()) }
    // Filled by loadExistingMembers for the mode and group. Ids in this set show as checked and
    // cannot be tapped.
    val existing = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    LaunchedEffect(mode, sourceGid) { loadExistingMembers(mode, account, sourceGid, existing) }
    // The effect is keyed on the message text, so each new text starts its own toast and
    // showToastAndClear is given the state to clear.
    message.value?.let { LaunchedEffect(it) { showToastAndClear(it, message) } }
    // Friends and the people of my organisation, without me, bots and departed users.
    val candidates = remember(users, friends) {
        users.values.filter { u ->
            u.userId != account.userId && !u.isBot && !u.isDisabled &&
                (friends.containsKey(u.userId) || u.tenantId == users[account.userId]?.tenantId)
        }.sortedBy { it.namePinyin }
    }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar(if (mode == PickMode.CREATE_GROUP) "发起群聊" else "邀请成员", onBack, actions = {
            PickMembersTopBarAction(scope, mode, account, openChat, sourceGid, onBack, selected, busy, message)
        })
        SearchField(query, { query = it }, "搜索", Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        // A candidate matches when its name contains the trimmed query or its pinyin starts with
        // the trimmed, lower-cased query. For example, " Zh " matches a pinyin starting with "zh".
        val shown = candidates.filter { query.isBlank() || it.name.contains(query.trim()) || it.namePinyin.startsWith(query.trim().lowercase()) }
        LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
            items(shown, key = { it.userId }) { u -> PickRow(u, u.userId in existing.value, u.userId in selected.value) {
                // The tap toggles the id by adding it when absent and removing it when present.
                selected.value = if (u.userId in selected.value) selected.value - u.userId else selected.value + u.userId
            } }
        }
    }
    if (busy.value) BusyMask()
}

@Composable
private fun PickRow(user: User, member: Boolean, checked: Boolean, onToggle: () -> Unit) {
    val colors = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(enabled = !member, onClick = onToggle)
            .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An existing member is drawn as checked but disabled, whatever the selection holds.
        CheckCircle(checked || member, enabled = !member)
        Spacer(Modifier.width(12.dp))
        Avatar(user.name, user.userId, 36.dp)
        Spacer(Modifier.width(12.dp))
        Text(user.name, Modifier.weight(1f), color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (member) Text("已在群中", color = colors.text4, style = ImType.caption)
    }
}

/** The face-to-face room: its code, who is in it so far, and the join button. */
@Composable
fun NearbyRoom(room: GroupEntryApi.Room, ver: Long, joining: Boolean, onJoin: () -> Unit) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxSize().padding(PAGE_GUTTER), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(room.code, color = colors.text, style = ImType.display)
        Text("和身边的朋友输入同样的四个数字，进入同一个群聊", Modifier.padding(top = 8.dp), color = colors.text3, style = ImType.caption, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // At most eight room members are drawn in the row.
            room.members.take(8).forEach { m ->
                Column(Modifier.width(56.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Avatar(m.name, m.userId, 48.dp, avatarUrl = m.avatar)
                    Text(m.name, color = colors.text3, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Spacer(Modifier.weight(1f))
        // The button is disabled and relabelled while a join is running, which blocks repeated
        // taps.
        PrimaryButton(if (joining) "进入中…" else "进入该群", onJoin, Modifier.fillMaxWidth(), enabled = !joining)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The face-to-face group: locate, enter four digits to meet the people nearby who entered the
 * same, watch the room every 2 s, and join its group; leaving the page leaves a room not joined.
 */
@Composable
fun NearbyGroupScreen(session: AccountSession, onBack: () -> Unit, openChat: (String) -> Unit) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = session.groupEntry
    // The position can be completed only once, either by the permission result or elsewhere, and a
    // null value stands for no position.
    val position = remember { CompletableDeferred<Pair<Double, Double>?>() }
    val room = remember { mutableStateOf<GroupEntryApi.Room?>(null) }
    val code = remember { mutableStateOf("") }
    val entering = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf(false) }
    // pending is a one-slot array shared by reference with LeaveOnDispose, observeRoom, enterRoom
    // and joinRoom.
    val pending = remember { arrayOfNulls<String>(1) }
    val alive = remember { booleanArrayOf(true) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) scope.launch { completePosition(position, context) } else position.complete(null)
    }
    DisposableEffect(Unit) { LeaveOnDispose(alive, pending, session, api) }
    LaunchedEffect(Unit) { locatePosition(context, permission, position, onBack) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the room id, so observing restarts when a room is entered or changes. A null id
    // also restarts it, with null passed in.
    LaunchedEffect(room.value?.roomId) { observeRoom(room.value?.roomId, lifecycle, api, room, pending, code) }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("面对面建群", onBack)
        val r = room.value
        if (r != null) {
            // The room's expiresAt is passed as the ver argument.
            NearbyRoom(r, r.expiresAt, joining.value) {
                // joining is set before launching, so a second tap in the same frame does not
                // start another join.
                if (!joining.value) {
                    joining.value = true
                    scope.launch { joinRoom(session, pending, alive, openChat, api, r, room, code, joining) }
                }
            }
        } else {
            Column(Modifier.fillMaxSize().padding(PAGE_GUTTER), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("输入四个数字", Modifier.padding(top = 24.dp), color = colors.text, style = ImType.head)
                Text("和身边的朋友输入同样的四个数字，进入同一个群聊", Modifier.padding(top = 8.dp), color = colors.text3, style = ImType.caption, textAlign = TextAlign.Center)
                ImTextField(
                    code.value,
                    { v ->
                        code.value = v.filter { it in '0'..'9' }.take(4)
                        // Entering starts only at exactly four digits and only when no entry is
                        // running. The digits are captured before the launch, so later typing does
                        // not change the request.
                        if (code.value.length == 4 && !entering.value) {
                            entering.value = true
                            val digits = code.value
                            scope.launch { enterRoom(position, pending, api, digits, room, code, entering) }
                        }
                    },
                    Modifier.padding(top = 24.dp).width(200.dp),
                    placeholder = "四个数字",
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                )
            }
        }
    }
    // The mask covers only entering a room. Joining is shown on the room's button instead.
    if (entering.value) BusyMask()
}
