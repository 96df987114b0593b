/*
 * Draws the slide-in drawer of the "me" page and routes every tap in it to a navigation entry.
 * MeDrawer owns one transition state that drives both the dimmed backdrop and the panel. The panel
 * stacks three parts: DrawerHeader at the top, a scrolling list of identity rows built from the
 * server identity list or the locally signed-in sessions, and DrawerBottom fixed at the bottom.
 * Every navigation goes through the shared `act` callback, which closes the drawer before it runs
 * the target. DrawerRow is the common row layout for identity rows and the add-identity row, and
 * BottomBlock is the common cell for the bottom bar.
 */
package im.app.ui.me

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.components.Avatar
import im.app.ui.components.Divider
import im.app.ui.components.DotBadge
import im.app.ui.components.FullScreenWindow
import im.app.ui.components.ImIcon
import im.app.ui.components.ImPopupMenu
import im.app.ui.components.LocalAvatarNavigator
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PopupMenuItem
import im.app.ui.components.PopupMenuStyle
import im.app.ui.components.avatarShape
import im.app.ui.components.rememberMinuteNow
import im.app.ui.home.MeEntries
import im.app.ui.pageblock.PageBlockNav
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Group
import im.core.model.User
import im.core.model.WorkStatus
import im.core.presentation.GroupQr
import im.core.presentation.Identities
import im.core.presentation.MessageReminders
import im.core.presentation.ProfileRules
import im.core.presentation.WorkStatuses
import im.app.ui.pageblock.rememberHiddenEntries

/** “我”页侧滑抽屉。
 *  内容：自己 · 二维码 · 状态 · 身份切换 · 设置。 */

// 抽屉宽度档 · 行内缩进 · 行圆角。
val DRAWER_MIN_WIDTH = 300.dp
/**
 * MeDrawer takes 0.88 of the screen width and clamps it between these bounds. A 360dp screen gives
 * 316.8dp, a 320dp screen gives 281.6dp and is raised to 300dp, and a 500dp screen gives 440dp and
 * is cut to 400dp.
 */
val DRAWER_MAX_WIDTH = 400.dp
/**
 * The header starts its content at PAGE_GUTTER, so identity rows line up with it. Compose padding
 * must not be negative, so this value must stay at or below PAGE_GUTTER.
 */
val ROW_INSET = 8.dp            // 身份行左右缩进（PAGE_GUTTER - 此值 = 行内容起点）
val ROW_RADIUS = 12.dp          // 身份行圆角

/** 底栏单格：柔灰圆角块 + ImIcon（可叠红点 badge）+ 文案，水平居中。
 *  更多 / 设置共用此样式。 */
@Composable
fun BottomBlock(
    @DrawableRes icon: Int,
    label: String,
    badge: Boolean = false,
    onClick: () -> Unit,
) {
    // The order of the modifiers matters. The clip comes before the background and the clickable,
    // so the fill and the ripple follow the rounded corners. The minimum height and the padding
    // come after the clickable, so the whole 48dp block is the touch target.
    val c = LocalImColors.current
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfaceSoft)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box sizes itself to the icon, so the offset badge can hang over the corner without
        // moving the label.
        Box {
            ImIcon(icon, tint = c.text, size = 20.dp)
            if (badge) {
                // The offset moves the dot 4dp right and 4dp up, so it sits on the icon's
                // top-right corner.
                DotBadge(Modifier.align(Alignment.TopEnd).offset(4.dp, (-4).dp), true)
            }
        }
        // The label is kept to one unwrapped line, so both bottom cells stay the same height.
        Text(label, Modifier.padding(start = 8.dp), color = c.text,
            softWrap = false, maxLines = 1, style = ImType.rowTitle)
    }
}

/** 底栏：更多（弹出次级入口菜单）· 设置（有更新或其他身份未读时亮红点）。 */
@Composable
fun DrawerBottom(
    app: ImApplication,
    session: AccountSession,
    entries: MeEntries,
    act: (() -> Unit) -> Unit,
) {
    // Keys in this set hide the menu entries of the same name. Only "favorites" and "downloads"
    // are checked.
    val hidden = rememberHiddenEntries(session)
    // If the updater is disabled, its flow is never collected and `update` stays null, so an
    // update can never light the settings badge.
    val update = if (app.graph.updater.enabled) {
        app.graph.updater.available.collectAsStateWithLifecycle().value
    } else null
    val reminders by session.messageReminders.items.collectAsStateWithLifecycle()
    // Pending reminders are filtered against the wall-clock time at this composition. The
    // reminders menu item is added only when at least one is pending.
    val noReminders = MessageReminders.pending(System.currentTimeMillis(), reminders).isEmpty()
    var menuOpen by remember { mutableStateOf(false) }
    // Menu order is favorites, downloads, reminders, help. Help is always added, so the menu is
    // never empty even when the other three are hidden.
    val items = buildList {
        if (!hidden.contains("favorites")) {
            add(PopupMenuItem("收藏", R.drawable.ic_star, onClick = { act(entries.favorites) }))
        }
        if (!hidden.contains("downloads")) {
            add(PopupMenuItem("下载", R.drawable.ic_download, onClick = { act(entries.downloads) }))
        }
        if (!noReminders) {
            add(PopupMenuItem("消息提醒", R.drawable.ic_schedule, onClick = { act(entries.reminders) }))
        }
        add(PopupMenuItem("帮助与反馈", R.drawable.ic_help, onClick = { act(entries.help) }))
    }
    Divider()
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        Box(Modifier.weight(1f)) {
            // Tapping "更多" only opens the menu. Each menu item goes through `act`, so choosing one
            // also closes the drawer.
            BottomBlock(R.drawable.ic_more_horiz, "更多", onClick = { menuOpen = true })
            // The popup shares the Box with the "更多" block, so it is placed relative to that block
            // and opens above it. Dismissing it clears `menuOpen`.
            ImPopupMenu(menuOpen, { menuOpen = false }, items, PopupMenuStyle.ABOVE)
        }
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f)) {
            // This is a map of unread counts. The badge lights if any count is above zero or an
            // update is available, so a map of all zeros plus no update leaves it off.
            val othersUnread by app.graph.others.unread.collectAsStateWithLifecycle()
            val badge = update != null || othersUnread.values.any { it > 0L }
            BottomBlock(R.drawable.ic_settings, "设置", badge, onClick = { act(entries.settings) })
        }
    }
}

/** 头部：头像 + 名字 / ID / 签名 · 右侧方形二维码入口 · 下方工作状态。 */
@Composable
fun DrawerHeader(
    me: User?,
    userId: Long,
    entries: MeEntries,
    act: (() -> Unit) -> Unit,
) {
    // The clickables are nested. The whole column opens the profile, while the avatar and the QR
    // box have their own clickables, so tapping them does not also open the profile.
    val c = LocalImColors.current
    val rowNav = LocalAvatarNavigator.current
    Column(
        Modifier.fillMaxWidth()
            .clickable { act(entries.profile) }          // 整块点击 = 我的档案
            .padding(start = PAGE_GUTTER, top = 24.dp, bottom = 18.dp),
    ) {
        // 上排：个人头像 + 名字 / ID / 签名 · 右方形二维码
        Row(
            Modifier.fillMaxWidth().padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "我" is only the avatar's fallback name while the user is not loaded yet. Tapping the
            // avatar opens the loaded user through the avatar navigator, and before loading it
            // falls back to the same profile entry as the block.
            Avatar(me?.name ?: "我", userId, 60.dp,
                modifier = Modifier.clip(avatarShape(60.dp)).clickable {
                    if (me != null && rowNav != null) act { rowNav(me.userId) } else act(entries.profile)
                })
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(me?.name ?: "", color = c.text, style = ImType.name,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty label means no ID line is drawn at all, so the signature moves up.
                val imId = me?.let { ProfileRules.imIdLabel(it) }.orEmpty()
                if (imId.isNotEmpty()) {
                    Text(imId, Modifier.padding(top = 3.dp), color = c.text3,
                        style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The signature line appears only for a non-null, non-empty signature.
                me?.signature?.takeIf { it.isNotEmpty() }?.let { sig ->
                    Text(sig, Modifier.padding(top = 3.dp), color = c.text4,
                        style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // 方形二维码——打开我的二维码
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(24.dp))
                    .clickable(onClickLabel = "我的二维码", role = Role.Button) { act(entries.qr) },
                contentAlignment = Alignment.Center,
            ) {
                ImIcon(R.drawable.ic_qr_code_2, tint = c.text3, size = 22.dp)
            }
        }
        // The chip is shown only once the user is loaded. A loaded user with no work status still
        // gets the chip, and it shows the "设置状态" prompt.
        me?.let {
            StatusChip(it.workStatus,
                Modifier.padding(top = 14.dp)) { act(entries.status) }
        }
    }
}

/** 抽屉通用行：图标块 + 标题 + 可选（企业编号 tag · 备注）+ 尾部内容；长按可复制企业编号。 */
@Composable
fun DrawerRow(
    @DrawableRes icon: Int,
    label: String,
    note: String? = null,
    tint: Color = LocalImColors.current.text4,
    current: Boolean = false,
    dimmed: Boolean = false,
    enabled: Boolean = true,
    hint: String? = null,
    tenantNo: String? = null,
    onCopyTenantNo: (() -> Unit)? = null,
    trailing: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    val c = LocalImColors.current
    // The outer ROW_INSET padding comes before the clip, so the current-row highlight is inset
    // from the drawer edges. The inner padding comes after the clickable, so taps anywhere in the
    // highlighted area count.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = ROW_INSET, vertical = 2.dp)
            .clip(RoundedCornerShape(ROW_RADIUS))
            .then(if (current) Modifier.background(c.fillQuiet) else Modifier)
            .combinedClickable(
                enabled = enabled,
                onClickLabel = hint,
                onLongClickLabel = if (onCopyTenantNo != null) "复制企业编号" else null,
                onLongClick = onCopyTenantNo,
                onClick = onClick,
            )
            .heightIn(min = 60.dp)
            .padding(horizontal = PAGE_GUTTER - ROW_INSET, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon block flips to `surface` on the current row, so it still stands out against the
        // row's `fillQuiet` highlight.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                .background(if (current) c.surface else c.fillQuiet),
            contentAlignment = Alignment.Center,
        ) {
            // Dimmed rows grey out both the icon and the title, so a disabled identity reads as
            // unavailable.
            ImIcon(icon, tint = if (dimmed) c.text5 else c.accent, size = 21.dp)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(label, color = if (dimmed) c.text4 else c.text,
                style = if (current) ImType.rowTitleUnread else ImType.rowTitle,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line is composed only when there is a tenant tag or a note. The note gets
            // an 8dp gap only when a tag comes before it.
            if (tenantNo != null || note != null) {
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (tenantNo != null) {
                        TenantNoTag(tenantNo, current, dimmed)
                    }
                    if (note != null) {
                        Text(note, Modifier.padding(start = if (tenantNo != null) 8.dp else 0.dp),
                            color = tint, style = ImType.caption,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        // The text column has weight 1, so the trailing content keeps its natural size and long
        // titles are cut with an ellipsis instead.
        trailing()
    }
}

/** 多身份行——单独表达“当前登录哪个身份”，不混进消息会话。 */
@Composable
fun IdentityDrawerRow(row: IdentityRow, mineName: String, onClick: () -> Unit) {
    // Any note disables the row, and because `combinedClickable` is disabled as a whole, a
    // disabled row also loses the long-press copy.
    val c = LocalImColors.current
    val ctx = LocalContext.current
    // 有备注（如已离职 / 企业已停用）的身份不可切入
    val enabled = row.note == null
    val tenantNoCopy = row.tenantNoCopy
    // The copy action is null when the row has no tenant number. That also removes the long-click
    // label and the long-press action from DrawerRow.
    val copyTenantNo = tenantNoCopy?.let {
        {
            ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("tenant_no", it))
            // The toast confirms the copy right after the clip is set.
            Toast.makeText(ctx, "已复制企业编号", Toast.LENGTH_SHORT).show()
        }
    }
    // The note shown is the row's own note first, then a non-blank `mineName`, and otherwise none.
    // The current row has no click hint and shows a check instead of the swap icon.
    DrawerRow(
        icon = if (row.personal) R.drawable.ic_person else R.drawable.ic_domain,
        label = row.label,
        note = row.note ?: mineName.takeIf { !it.isBlank() },
        tint = if (row.note != null) c.text4 else c.text3,
        current = row.current,
        dimmed = !enabled,
        enabled = enabled,
        hint = "切换身份".takeIf { !row.current },
        tenantNo = tenantNoCopy?.let { Identities.tenantNoSpaced(it) },
        onCopyTenantNo = copyTenantNo,
        trailing = {
            Box(Modifier.size(28.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                // The trailing icon is lighter on the current row (`text5`) than on rows that can
                // be switched to (`text3`).
                ImIcon(
                    if (row.current) R.drawable.ic_check else R.drawable.ic_swap_horiz,
                    tint = if (row.current) c.text5 else c.text3,
                    size = 20.dp,
                )
            }
        },
        onClick = onClick,
    )
}

/**
 * The transition target follows `open` on every composition. The early return fires only when the
 * target and the current state are both false, so after closing, the drawer stays composed until
 * the exit animation finishes. State and effects below the return leave composition with it, so
 * `groups` starts empty again and both LaunchedEffects run again each time the drawer reopens.
 * AddIdentityFlow is called above the return, so it stays composed while the drawer is closed.
 */
@Composable
fun MeDrawer(
    app: ImApplication,
    session: AccountSession,
    open: Boolean,
    onDismiss: () -> Unit,
    entries: MeEntries,
    openInvites: () -> Unit,
    nav: PageBlockNav?,
) {
    val graph = app.graph
    var showAddIdentity by remember { mutableStateOf(false) }
    AddIdentityFlow(graph, session, showAddIdentity) { showAddIdentity = false }
    val transition = remember { MutableTransitionState(false) }
    transition.targetState = open
    // 关闭动画结束后才整体退出组合
    if (!transition.currentState && !transition.targetState) return
    val c = LocalImColors.current
    // The current user's record is looked up by `session.userId` in the session's user map, and
    // `me` is null until that record is present.
    val users by session.users.collectAsStateWithLifecycle()
    val userId = session.userId
    val me = users[userId]
    val departments = remember { mutableStateOf<List<*>>(emptyList<Any>()) }
    // `departments` is empty until loading finishes. Until then `mineName` is computed from no
    // departments and may change once they arrive.
    LaunchedEffect(userId) { loadDepartments(departments, session) }
    // 受管档案字段的值，作身份行的默认备注
    val mineName = remember(me, departments.value) {
        me?.let {
            profileFieldsOf(it, departments.value)
                .firstOrNull { field -> MyProfile.MANAGED_LABELS.contains(field.label) }?.value
        } ?: ""
    }
    val showAddEntry = rememberShowAddIdentity(graph)

    // 身份行：优先用服务端身份列表，未到时用本机已登录身份兜底。
    val identityBoundary by graph.identityList.collectAsStateWithLifecycle()
    val identityAccount by graph.sessions.state.collectAsStateWithLifecycle()
    val freshMe = session.users.collectAsStateWithLifecycle().value[userId]
    // A non-null server list always wins. The local sessions are used only while it is null, and
    // an empty local state gives no rows. In both branches the tenant-number copy value is the
    // trimmed `tenantNo`, and it is set only when `Identities.tenantNoLine` returns non-null.
    val identities = remember(identityBoundary, identityAccount, freshMe) {
        val boundary = identityBoundary
        if (boundary != null) {
            boundary.items.map { item ->
                val user = item.user
                val current = user.userId == userId
                // The current row prefers the freshly loaded name when it is not blank. For
                // example, a fresh name of "" falls back to the list's `user.name`.
                val name = freshMe?.name?.takeIf { current && !it.isBlank() } ?: user.name
                val tenantKind = item.tenantKind
                // The current row's unread count is forced to 0. An unusable item gets a note
                // chosen by `user.status`: anything other than 1 gives "已离职" and 1 gives "企业已停用".
                // That note disables the row.
                IdentityRow(
                    user.userId, name, user.avatar,
                    Identities.label(tenantKind, item.tenantName, name),
                    if (current) 0L else item.unread,
                    if (item.usable) null else if (user.status != 1) "已离职" else "企业已停用",
                    current,
                    tenantKind == 3,
                    Identities.tenantNoLine(tenantKind, item.tenantNo),
                    if (Identities.tenantNoLine(tenantKind, item.tenantNo) != null) item.tenantNo.trim() else null,
                )
            }
        } else {
            (identityAccount?.identities ?: emptyList()).map { id ->
                val current = id.session.userId == userId
                // In the local fallback, only the current row is overlaid with fresh user data,
                // field by field. All fallback rows have no unread count and no note, so every one
                // of them can be tapped.
                val fresh = if (current && freshMe != null) freshMe else null
                val tenantKind = fresh?.tenantKind ?: id.tenantKind
                val name = fresh?.name ?: id.name
                val avatar = fresh?.avatar ?: id.avatar
                // A blank fresh tenant name falls back to the session's stored one, the same way
                // the name does on the server path.
                val tenantName = fresh?.tenantName?.takeIf { !it.isBlank() } ?: id.tenantName
                IdentityRow(
                    id.session.userId, name, avatar,
                    Identities.label(tenantKind, tenantName, name),
                    0L, null, current,
                    tenantKind == 3,
                    Identities.tenantNoLine(tenantKind, id.tenantNo),
                    if (Identities.tenantNoLine(tenantKind, id.tenantNo) != null) id.tenantNo.trim() else null,
                )
            }
        }
    }
    val identityState = graph.identityList.collectAsStateWithLifecycle()
    // Because this effect sits below the early return, the identity list is refreshed each time
    // the drawer opens, not just once.
    LaunchedEffect(Unit) { graph.requestIdentityRefresh() }
    // 先关抽屉，再执行目标入口
    val act: (() -> Unit) -> Unit = { action -> onDismiss(); action() }
    val density = LocalDensity.current
    // See the worked widths at DRAWER_MIN_WIDTH. The result is in dp because `screenWidthDp` is
    // already density-independent.
    val width = (LocalConfiguration.current.screenWidthDp * 0.88f).dp
        .coerceIn(DRAWER_MIN_WIDTH, DRAWER_MAX_WIDTH)
    FullScreenWindow(onDismiss, true, 0) {
        Box(Modifier.fillMaxSize()) {
            // The backdrop and the panel share one transition state, so they fade and slide
            // together. A tap on the backdrop dismisses the drawer.
            AnimatedVisibility(transition, enter = fadeIn(), exit = fadeOut()) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))
                    .clickable(onClick = onDismiss))
            }
            // Offsetting by `-it`, the panel's full width, makes it slide in from and back out to
            // the left edge.
            AnimatedVisibility(
                transition,
                enter = slideInHorizontally { -it },
                exit = slideOutHorizontally { -it },
            ) {
                Column(Modifier.fillMaxHeight().width(width).background(c.surface)) {
                    DrawerHeader(me, userId, entries, act)
                    // Only the middle list scrolls. It has weight 1, so the header and the bottom
                    // bar stay fixed.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        identities.forEach { row ->
                            IdentityDrawerRow(row, mineName) {
                                // Tapping the current identity does nothing. Other identities
                                // close the drawer first, then switch.
                                if (!row.current) act { graph.appScope.pickIdentity(graph, row) {} }
                            }
                        }
                        // 「企业邀请」入口：带待办角标
                        val invites = identityState.value?.invites ?: 0
                        DrawerRow(R.drawable.ic_handshake, "企业邀请", trailing = {
                            if (invites > 0) Text(if (invites > 99) "99+" else "$invites", color = c.danger, style = ImType.caption)
                        }, onClick = { act(openInvites) })
                        // The add-identity row does not go through `act`. It only raises the flag,
                        // so the drawer stays open while the flow shows.
                        if (showAddEntry) {
                            DrawerRow(R.drawable.ic_add, "添加身份", trailing = {},
                                onClick = { showAddIdentity = true })
                        }
                    }
                    // The bottom bar receives the same `act`, so its menu items and settings cell
                    // also close the drawer first.
                    DrawerBottom(app, session, entries, act)
                }
            }
        }
    }
}

/** 工作状态 chip：有状态显示状态文案，无状态显示“设置状态”加号入口。 */
@Composable
fun StatusChip(status: WorkStatus?, modifier: Modifier, onClick: () -> Unit) {
    val c = LocalImColors.current
    // 带过期时间的状态按分钟刷新
    val now = if ((status?.expireAt ?: 0L) > 0L) rememberMinuteNow() else 0L
    // A status without a positive `expireAt` passes 0 as the time and subscribes to no minute
    // ticker. A status that expires is re-checked every minute, so it drops to the prompt on its
    // own once it runs out.
    val active = WorkStatuses.active(status, now)
    Row(
        modifier.clip(RoundedCornerShape(16.dp))
            .background(c.fillQuiet)
            .clickable(onClickLabel = "设置状态", role = Role.Button, onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(start = 10.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no active status, the chip shows a plus icon and a 4dp gap. An active status shows
        // only its text, with a 2dp gap.
        if (active == null) {
            ImIcon(R.drawable.ic_add, tint = c.text3, size = 16.dp)
        }
        val text = active?.let { WorkStatuses.displayText(it, now) } ?: "设置状态"
        Text(text, Modifier.padding(start = if (active == null) 4.dp else 2.dp),
            color = if (active != null) c.text else c.text3, style = ImType.caption,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 企业编号 tag。 */
@Composable
fun TenantNoTag(text: String, current: Boolean, dimmed: Boolean) {
    val c = LocalImColors.current
    // The tag uses a smaller version of the caption style, 11sp with a 16sp line height, so it
    // fits beside the note on one line.
    val style = ImType.caption.copy(fontSize = 11.sp, lineHeight = 16.sp)
    // On the current row the tag takes `surface` rather than `fillQuiet`, so it stays visible on
    // the highlighted background. Dimmed rows grey its text.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(4.dp))
            .background(if (current) c.surface else c.fillQuiet)
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .semantics { contentDescription = text },
        color = if (dimmed) c.text5 else c.text3,
        softWrap = false, maxLines = 1, style = style,
    )
}
