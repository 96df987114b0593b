/*
 * The settings page and the small pages under it: switching accounts, notifications, appearance,
 * font size, privacy, the block list, account tags, account invites and the update history. Each
 * page reads its state from the account (notifySettings, blocks, userApi...) or the graph, writes
 * through the recovered helpers beside this file, and reports failures as toasts.
 */
package im.app.ui.me

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jk.im.R
import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.media.OpenWithApps
import im.app.media.StorageSpace
import im.app.media.prepareContainerImage
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.Avatar
import im.app.ui.components.BusyMask
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.LoadingState
import im.app.ui.components.MenuRow
import im.app.ui.components.OptimisticSwitchRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Section
import im.app.ui.components.SheetAction
import im.app.ui.components.sectionPageColor
import im.app.ui.components.stretchOverscroll
import im.app.ui.login.InviteCertPage
import im.app.ui.login.LoginScreenLambda1
import im.app.ui.login.TicketCertBackend
import im.app.ui.theme.AppearanceSetting
import im.app.ui.theme.FontSizeSetting
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.AccountInvite
import im.core.model.InviteSummary
import im.core.presentation.Appearance
import im.core.presentation.CertResult
import im.core.presentation.DeviceAccountRow
import im.core.presentation.FontSizes
import im.core.presentation.TimeFormatter
import im.data.network.BlockedUser
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * 设置页。参数依次为：返回、切换账号、登录设备、修改密码、手机号、打开协议页（"agreement" / "privacy"）、
 * 版本号、隐私、关于我的标签、消息通知、外观、字体大小、存储空间、聊天记录迁移、账号、更新记录、注销账号。
 */
@Composable
fun SettingsScreen(
    app: ImApplication,
    onBack: () -> Unit,
    openSwitchAccount: () -> Unit,
    openLoginDevices: () -> Unit,
    openPassword: () -> Unit,
    openPhone: () -> Unit,
    openWeb: (String) -> Unit,
    version: String,
    openPrivacy: () -> Unit,
    openAccountTags: () -> Unit,
    openNotifications: () -> Unit,
    openAppearance: () -> Unit,
    openFontSize: () -> Unit,
    openStorage: () -> Unit,
    openMigrate: () -> Unit,
    session: AccountSession,
    openUpdateHistory: () -> Unit,
    openDeactivate: () -> Unit,
) {
    // The context feeds both OpenWithApps and StorageSpace below, and both are built from the
    // context captured at first composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The value stays null until loadStorageBytes fills it in, so SettingsSection4 receives a
    // state that may still be empty when it first draws.
    val storageBytes = remember { mutableStateOf<Long?>(null) }
    // Because the remember has no key, OpenWithApps is created once, and defaultKeys() is read
    // only at first composition; after that, openWithKeys changes only through code that writes to
    // it, such as the sheet action.
    val apps = remember { OpenWithApps(context) }
    val openWithKeys = remember { mutableStateOf(apps.defaultKeys()) }
    val openWithSheet = remember { mutableStateOf(false) }
    // Tracks which logout dialog is open: 0 means none, 1 means log out of this account, and 2
    // means log out of every account on the device.
    var logout by remember { mutableStateOf(0) }
    // The Unit key runs this once when the page enters composition, not on each recomposition, so
    // the storage size is computed a single time per visit.
    LaunchedEffect(Unit) {
        loadStorageBytes(StorageSpace(context, session, app.graph.media, app.graph.updater), storageBytes)
    }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("设置", onBack)
        // Only this inner column scrolls, so SecondaryAppBar stays pinned while the menu sections
        // move under it.
        Column(Modifier.fillMaxSize().stretchOverscroll().verticalScroll(rememberScrollState())) {
            Section(first = true) {
                // The fourth argument is true for every row except the last one in its section,
                // the same pattern AccountTagsScreen passes as i < lastIndex.
                MenuRow(R.drawable.ic_swap_horiz, "切换账号", null, true, false, openSwitchAccount)
                MenuRow(R.drawable.ic_smartphone, "登录设备", null, true, false, openLoginDevices)
                MenuRow(R.drawable.ic_lock, "修改密码", null, true, false, openPassword)
                MenuRow(R.drawable.ic_person, "手机号", null, false, false, openPhone)
            }
            // Each section helper receives the Section receiver as its first argument, so it can
            // place its rows inside this section.
            Section { SettingsSection2(this, openPrivacy, openAccountTags, false) }
            Section { SettingsSection4(this, storageBytes, openNotifications, openAppearance, openFontSize, openStorage, openWithKeys, openWithSheet) }
            Section { MenuRow(R.drawable.ic_history, "聊天记录迁移", null, false, false, openMigrate) }
            Section { SettingsSection6(this, openWeb) }
            Section {
                MenuRow(R.drawable.ic_info, "版本", version, true, false, openUpdateHistory)
                // The toast is shown as soon as invoke() returns, without checking any result from
                // SettingsScreenLambda3.
                MenuRow(R.drawable.ic_delete, "清除错误日志", null, true, false) {
                    SettingsScreenLambda3(0).invoke()
                    im.app.ui.components.Toasts.show("已清除")
                }
                MenuRow(null, "注销账号", null, false, false, openDeactivate)
            }
            Section {
                // Only the two logout rows pass true as the fifth argument; every other MenuRow on
                // this page passes false.
                MenuRow(null, "退出登录", null, true, true) { logout = 1 }
                MenuRow(null, "退出所有账号", null, false, true) { logout = 2 }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
    // The sheet title counts the current keys: with three entries in openWithKeys it reads "已为 3
    // 种文件设置默认打开方式". The sheet offers just one action, and it is marked danger.
    if (openWithSheet.value) {
        ActionSheet(
            { openWithSheet.value = false },
            listOf(SheetAction("清除默认打开方式", danger = true) { LoginScreenLambda1(26, apps, openWithKeys).invoke() }),
            title = "已为 ${openWithKeys.value.size} 种文件设置默认打开方式",
        )
    }
    // The title and message are picked by logout == 1; any other non-zero value, in practice 2,
    // gets the all-accounts wording.
    if (logout != 0) {
        AskDialog(
            if (logout == 1) "退出登录" else "退出所有账号",
            if (logout == 1) "退出后不会删除本机的聊天记录。" else "本机登录的所有账号都会退出。",
            "退出",
            {
                // The kind must be read before logout is reset. 1 becomes 0 and 2 becomes 1; if
                // the reset came first, the result would be -1.
                val kind = logout - 1
                logout = 0
                // busy is set before the logout work is invoked, so the mask covers the page at
                // once. The dialog has already closed because logout went back to 0.
                busy.value = true
                SettingsScreenLambda7(app, scope, busy, kind).invoke()
            },
            { logout = 0 },
            danger = true,
        )
    }
    // BusyMask is drawn last, so it sits above the page, the sheet and the dialog.
    if (busy.value) BusyMask()
}

/** 切换账号：本机登录过的账号，点一个切过去；当前账号以外的可以移除；最后一行添加账号。 */
@Composable
fun SwitchAccountScreen(graph: AppGraph, onBack: () -> Unit, onAddAccount: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // rows comes from graph.accountRows as state, so any change to the device account list
    // recomposes the list.
    val rows by graph.accountRows.collectAsState()
    val busy = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<DeviceAccountRow?>(null) }
    // The title button flips editing and shows "完成" while editing and "管理" otherwise.
    val editing = remember { mutableStateOf(false) }
    // Unread counts for the other accounts are refreshed once each time this page is entered.
    LaunchedEffect(Unit) { refreshOthersUnread(graph) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("切换账号", onBack, actions = {
            im.app.ui.components.TitleBarTextButton(if (editing.value) "完成" else "管理") { editing.value = !editing.value }
        })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Section(first = true) {
                SwitchAccountSection(
                    this, rows, colors,
                    avatar = { row -> Avatar(row.name.ifEmpty { row.phone }, row.userId, 40.dp) },
                    trailing = { row ->
                        when {
                            row.current -> ImIcon(R.drawable.ic_check, colors.accent, 20.dp)
                            editing.value -> Text("移除", Modifier.clickable { removing.value = row }, color = colors.danger, style = ImType.caption)
                            row.needsLogin -> Text("需重新登录", color = colors.text4, style = ImType.caption)
                            row.unreadText != null -> Text(row.unreadText, color = colors.text3, style = ImType.caption)
                        }
                    },
                    onSwitch = { row -> SwitchAccountScreenLambda(editing, graph, row, scope, busy, 1).invoke() },
                    onAddAccount = {
                        busyRun(scope, busy) {
                            // onAddAccount runs only after startAddAccount(0L) returns inside
                            // busyRun. If startAddAccount throws, the navigation call is never
                            // reached.
                            graph.startAddAccount(0L)
                            onAddAccount()
                        }
                    },
                )
            }
        }
    }
    // A non-null removing opens the confirm dialog. Cancelling clears it, and the name falls back
    // to the phone number when the name is empty.
    removing.value?.let { row ->
        AskDialog(
            "移除账号",
            "移除「${row.name.ifEmpty { row.phone }}」后，需要重新登录才能使用。",
            "移除",
            { SwitchAccountScreenLambda(removing, graph, row, scope, busy, 0).invoke() },
            { removing.value = null },
            danger = true,
        )
    }
    if (busy.value) BusyMask()
}

/** 消息通知：通知显示详情、通话邀请提醒、消息振动；系统通知权限关着时在顶部提示。 */
@Composable
fun NotificationSettingsScreen(session: AccountSession, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three flows hold the stored switch values, and each row redraws when its flow changes.
    val settings = session.notifySettings
    val showDetail by settings.showDetail.collectAsState()
    val callInvite by settings.callInviteNotify.collectAsState()
    val vibrate by settings.msgVibrate.collectAsState()
    // Starting with granted true and the banner hidden keeps the warning from flashing before the
    // observer writes the real values.
    val granted = remember { mutableStateOf(true) }
    val banner = remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on lifecycle removes the observer on dispose and registers a new one if the lifecycle
    // owner changes, so an old lifecycle is never left holding this page's states.
    DisposableEffect(lifecycle) {
        val observer = NotificationSettingsLifecycleObserver(context, granted, banner)
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // One failure toast is shared by the three switches.
    val fail = { im.app.ui.components.Toasts.show("网络不可用，请稍后再试") }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("消息通知", onBack)
        if (banner.value) {
            Text(
                "系统通知已关闭，收不到新消息提醒。点此去开启",
                Modifier.fillMaxWidth().clickable { openNotificationSettings(context) }
                    .background(colors.surfaceSunk).padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
                color = colors.danger,
                style = ImType.caption,
            )
        }
        Section(first = true) {
            // Each row gets a setter bound to this session. The row is handed the current flow
            // value, the scope to run the setter in, and fail for errors.
            OptimisticSwitchRow("通知显示消息详情", showDetail, true, ShowDetailSetter(session)::invoke, scope, fail)
            OptimisticSwitchRow("语音和视频通话邀请提醒", callInvite, true, CallInviteNotifySetter(session)::invoke, scope, fail)
            OptimisticSwitchRow("新消息振动", vibrate, true, MsgVibrateSetter(session)::invoke, scope, fail)
        }
    }
}

/** 外观：浅色 / 深色 / 跟随系统。 */
@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("外观", onBack)
        Section(first = true) {
            // A row is checked when AppearanceSetting.mode equals its mode. With three modes,
            // indices 0 and 1 get a divider and the last does not.
            Appearance.MODES.forEachIndexed { i, mode ->
                ChoiceRow(mode.label, AppearanceSetting.mode == mode, true, i < Appearance.MODES.lastIndex) { LoginScreenLambda1(18, context, mode).invoke() }
            }
        }
    }
}

/** 字体大小：几档字号，选中即生效并记下。 */
@Composable
fun FontSizeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalImColors.current
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("字体大小", onBack)
        // The preview sits above the choices and uses ImType.body, so it shows how text looks at
        // the selected size.
        PreviewBubble()
        Section {
            FontSizes.LEVELS.forEachIndexed { i, level ->
                ChoiceRow(level.label, FontSizes.clamp(FontSizeSetting.level) == i, true, i < FontSizes.LEVELS.lastIndex) {
                    // loaded and level are set in memory before the preference write. apply()
                    // updates SharedPreferences in memory right away and writes to disk in the
                    // background, under the file "im" and the key "font_level".
                    FontSizeSetting.loaded = true
                    FontSizeSetting.level = i
                    context.getSharedPreferences("im", Context.MODE_PRIVATE).edit().putInt("font_level", i).apply()
                }
            }
        }
    }
}

/** 字号预览：一段正文，随选中的字号变。 */
@Composable
fun PreviewBubble() {
    val colors = LocalImColors.current
    Text(
        "拖不动的字号也能调：选一档，聊天和列表里的文字都会跟着变。",
        Modifier.fillMaxWidth().background(colors.surface).padding(PAGE_GUTTER),
        color = colors.text,
        style = ImType.body,
    )
}

/** 单选行：文字和右侧的勾。 */
@Composable
fun ChoiceRow(text: String, selected: Boolean, enabled: Boolean, divider: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    // The surface background covers both the row and its divider, so the divider sits on the row
    // color and not on the page color.
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) on the text pushes the check icon against the right padding.
            Text(text, Modifier.weight(1f), color = if (enabled) colors.text else colors.text4, style = ImType.panel)
            if (selected) ImIcon(R.drawable.ic_check, colors.accent, 20.dp)
        }
        if (divider) im.app.ui.components.RowDivider()
    }
}

/** 隐私：能否通过手机号、IM 号找到我，黑名单入口。 */
@Composable
fun PrivacyScreen(session: AccountSession, onBack: () -> Unit, openBlockList: () -> Unit) {
    val scope = rememberCoroutineScope()
    val personal = remember { mutableStateOf(true) }
    // Both switches show true until loadPrivacySettings replaces them with the loaded values.
    val byPhone = remember { mutableStateOf(true) }
    val byImId = remember { mutableStateOf(true) }
    val blocked by session.blocks.list.collectAsState()
    val blockedState = remember { mutableStateOf<Set<*>>(emptySet<Any>()) }
    // This line runs on every recomposition and turns the current block list into a set of user
    // ids; a null list becomes an empty set.
    blockedState.value = blocked.orEmpty().map { it.user.userId }.toSet()
    LaunchedEffect(Unit) { loadPrivacySettings(session, personal, byPhone, byImId) }
    val fail = { im.app.ui.components.Toasts.show("网络不可用，请稍后再试") }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("隐私", onBack)
        Section(first = true, title = "添加我的方式") {
            // The save helpers receive the new value and the state to update, while
            // OptimisticSwitchRow handles the scope and the failure toast.
            OptimisticSwitchRow("通过手机号找到我", byPhone.value, true, { savePhoneSetting(session, it, byPhone) }, scope, fail)
            OptimisticSwitchRow("通过 IM 号找到我", byImId.value, true, { saveImIdSetting(session, it, byImId) }, scope, fail)
        }
        // The section content is remembered per openBlockList and built again only if that
        // callback changes. It reads blockedState as a state, so a new set of ids reaches it
        // without rebuilding.
        Section { remember(openBlockList) { PrivacyScreenSectionContent(0, blockedState, openBlockList) }(this) }
    }
}

/** 黑名单：列表、点一行确认后移出。 */
@Composable
fun BlockListScreen(session: AccountSession, onBack: () -> Unit, openProfile: (Any) -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val list by session.blocks.list.collectAsState()
    val failed = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val tenantId = remember { mutableStateOf(0L) }
    // This runs on every recomposition and copies the latest selfTenantId into a state, which
    // BlockedItem reads.
    tenantId.value = session.selfTenantId.collectAsState().value
    val unblocking = remember { mutableStateOf<BlockedUser?>(null) }
    var round by remember { mutableIntStateOf(0) }
    // The retry button increments round, which restarts this effect and loads the list again.
    LaunchedEffect(round) { refreshBlockList(session, failed) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("黑名单", onBack)
        val items = list
        when {
            // The failure page appears only when nothing has loaded. If a refresh fails while a
            // list is already cached, the cached list stays on screen.
            failed.value && items == null -> EmptyState(R.drawable.ic_cloud_off, "加载失败", "网络不可用，请稍后再试", "重试", { round++ })
            items == null -> LoadingState()
            items.isEmpty() -> EmptyState(R.drawable.ic_visibility_off, "黑名单里没有人")
            else -> LazyColumn(Modifier.fillMaxSize().background(colors.surface)) {
                // Each item receives its index, the whole list, the tenant state and the
                // unblocking state it can set.
                itemsIndexed(items) { i, blocked -> BlockedItem(i, blocked, items, tenantId, colors, unblocking) }
            }
        }
    }
    unblocking.value?.let { blocked ->
        ActionSheet(
            { unblocking.value = null },
            listOf(
                SheetAction("查看资料") { openProfile(blocked.user.userId) },
                SheetAction("移出黑名单") {
                    // busy is raised before launching, so the mask appears right away; unblockUser
                    // receives busy and can clear it when it finishes.
                    busy.value = true
                    scope.launch { unblockUser(session, blocked, busy) }
                },
            ),
            title = blocked.user.name,
        )
    }
    if (busy.value) BusyMask()
}

/** 关于我的标签：各企业给我打的标签，是否向同事推荐，删除一个标签。 */
@Composable
fun AccountTagsScreen(session: AccountSession, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // The viewModel factory runs only when no AccountTagsViewModel exists yet for this owner. The
    // model then outlives recomposition, works in session.scope and reports messages through
    // Toasts.show.
    val model: AccountTagsViewModel = viewModel { AccountTagsViewModel(session.accountTags, session.scope, im.app.ui.components.Toasts::show) }
    // Holds the tag awaiting deletion together with its group's tenantName, and the dialog below
    // reads both.
    val deleting = remember { mutableStateOf<Pair<im.core.model.PersonTag, String>?>(null) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("关于我的标签", onBack)
        val tags = model.tags
        // unsupported is checked first. After that, the load-failure page appears only when no
        // tags have loaded yet.
        when {
            model.unsupported -> EmptyState(R.drawable.ic_person, "暂不支持标签")
            tags == null && model.failed -> EmptyState(R.drawable.ic_cloud_off, "加载失败", "网络不可用，请稍后再试", "重试", AccountTagsReload(model))
            tags == null -> LoadingState()
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Section(first = true) {
                    // The recommendation switch is disabled while model.busy is true;
                    // AccountTagsAction(model) is what it calls on failure.
                    OptimisticSwitchRow("向同事推荐我的标签", tags.reco, !model.busy, { model.saveRecoState(it) }, scope, AccountTagsAction(model))
                }
                // Account-level tags are wrapped as a group with tenant 0L and an empty name and
                // placed first, so their section title falls back to "我的标签".
                val groups = listOf(im.core.model.IdentityTags(0L, "", tags.account)) + tags.identities
                // Groups without tags are skipped. If every group is empty, no section is drawn
                // and only the hint at the bottom shows.
                groups.filter { it.tags.isNotEmpty() }.forEach { group ->
                    Section(title = group.tenantName.ifEmpty { "我的标签" }) {
                        group.tags.forEachIndexed { i, tag ->
                            MenuRow(null, tag.name, "删除", i < group.tags.lastIndex, false) {
                                // The tenant is passed by name, so a tag from the account-level
                                // group is stored with an empty string.
                                AccountTagsStateSetter(deleting).invoke(tag, group.tenantName)
                            }
                        }
                    }
                }
                if (groups.all { it.tags.isEmpty() }) {
                    Text("还没有人给你打标签", Modifier.padding(PAGE_GUTTER), color = colors.text4, style = ImType.caption)
                }
            }
        }
    }
    deleting.value?.let { (tag, tenant) ->
        AskDialog("删除标签", "删除标签「${tag.name}」？", "删除", {
            // The dialog closes before busy is set and the delete starts, so the mask is not drawn
            // under a dialog that is still open.
            deleting.value = null
            model.setBusy(true)
            model.delete(tag, tenant)
        }, { deleting.value = null }, danger = true)
    }
    if (model.busy) BusyMask()
}

/** 账号邀请：别的企业邀请这个账号加入或开通；需要证照的先交证照。 */
@Composable
fun AccountInvitesScreen(graph: AppGraph, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val invites = remember { mutableStateOf<List<AccountInvite>?>(null) }
    @Suppress("UNCHECKED_CAST")
    val invitesAny = remember { invites as MutableState<Any?> }
    val failed = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf<Any?>(null) }
    val rejecting = remember { mutableStateOf<Any?>(null) }
    val certFor = remember { mutableStateOf<Any?>(null) }
    var round by remember { mutableIntStateOf(0) }
    // The formatter uses the system time zone as it was at first composition and is not rebuilt
    // afterward.
    val formatter = remember { TimeFormatter(ZoneId.systemDefault()) }
    LaunchedEffect(round) { loadAccountInvites(graph, failed, invites) }
    // While certFor holds an invite, the certificate page replaces the whole screen, and the
    // return below skips the list and the reject dialog.
    val cert = certFor.value as AccountInvite?
    if (cert != null) {
        val summary = InviteSummary(cert.id, cert.tenantName, cert.tenantKind, cert.name, cert.inviterName, cert.inviterAppName, cert.expireAt, true)
        // The session is read from the auth state only when the graph is logged in; otherwise it
        // is null.
        val session = (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account
        // The backend is remembered per invite, so choosing a different invite builds a new one
        // around that invite's id and kind.
        val backend = remember(cert) {
            TicketCertBackend(
                upload = { uri -> uploadCertPhoto(session!!, uri) },
                recognize = { kind, key -> graph.authApi.recognizeAccountInviteCert(cert.id, kind, key) },
                accept = { c, review -> graph.acceptAccountInvite(cert.kind, cert.id, c, review) },
            )
        }
        InviteCertPage(summary, backend, { certFor.value = null }) { result ->
            when (result) {
                CertResult.Accepted -> {
                    certFor.value = null
                    round++
                }
                is CertResult.Stay -> result.toast?.let { im.app.ui.components.Toasts.show(it) }
                is CertResult.InReview -> {
                    im.app.ui.components.Toasts.show(result.toast)
                    certFor.value = null
                }
                is CertResult.TicketExpired -> certFor.value = null
                is CertResult.Unavailable -> {
                    im.app.ui.components.Toasts.show(result.toast)
                    certFor.value = null
                    round++
                }
            }
        }
        return
    }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("账号邀请", onBack)
        val list = invites.value
        when {
            failed.value && list == null -> EmptyState(R.drawable.ic_cloud_off, "加载失败", "网络不可用，请稍后再试", "重试", { round++ })
            list == null -> LoadingState()
            list.isEmpty() -> EmptyState(R.drawable.ic_handshake, "暂无邀请")
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The time is read once per composition, so every invite in this pass is compared
                // against the same moment.
                val now = System.currentTimeMillis()
                list.forEachIndexed { i, invite ->
                    Section(first = i == 0) {
                        AccountInviteItem(invite, colors, formatter, now, scope, graph, busy, rejecting, certFor, invitesAny)
                    }
                }
            }
        }
    }
    (rejecting.value as AccountInvite?)?.let { invite ->
        AskDialog("拒绝邀请", "拒绝「${invite.tenantName}」的邀请？", "拒绝", {
            rejecting.value = null
            // IdentityScreenLambda7 receives mode 0, the invite being rejected and the shared
            // states, including invitesAny for the list.
            IdentityScreenLambda7(0, invite, graph, invitesAny, scope, busy, certFor).invoke()
        }, { rejecting.value = null }, danger = true)
    }
}

/** 更新记录：历次版本与说明。 */
@Composable
fun UpdateHistoryScreen(graph: AppGraph, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val failed = remember { mutableStateOf(false) }
    val list = remember { mutableStateOf<List<*>?>(null) }
    var round by remember { mutableIntStateOf(0) }
    // round restarts the load, and the retry button increments it.
    LaunchedEffect(round) { loadUpdateHistory(failed, list, graph.updater) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("更新记录", onBack)
        val items = list.value
        when {
            // Unlike the other pages here, failure is checked before the list, so a failed load
            // shows the error page even when a list was loaded earlier.
            failed.value -> EmptyState(R.drawable.ic_cloud_off, "加载失败", "网络不可用，请稍后再试", "重试", { round++ })
            items == null -> LoadingState()
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The list is typed List<*>, and filterIsInstance drops any element that is not a
                // ReleaseEntry before sections are numbered; i == 0 marks the first kept entry.
                items.filterIsInstance<im.core.presentation.ReleaseEntry>().forEachIndexed { i, entry ->
                    Section(first = i == 0, title = entry.versionName) {
                        Text(
                            entry.notes.joinToString("\n"),
                            Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                            color = colors.text,
                            style = ImType.body,
                        )
                    }
                }
            }
        }
    }
}

/** 系统通知是否打开；关着时显示顶部提示。 */
fun checkNotifications(context: Context, granted: MutableState<Boolean>, bannerVisible: MutableState<Boolean>) {
    granted.value = androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()
    // The banner is always the inverse of granted, so it shows exactly when notifications are off.
    bannerVisible.value = !granted.value
}

/** 打开本应用的系统通知设置。 */
private fun openNotificationSettings(context: Context) {
    // EXTRA_APP_PACKAGE opens this app's notification page. FLAG_ACTIVITY_NEW_TASK lets
    // startActivity work even when the context is not an Activity.
    context.startActivity(
        android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** 上传一张证照照片，返回 object key。 */
internal suspend fun uploadCertPhoto(session: AccountSession, uri: Any?): String {
    // The caller must pass an android.net.Uri, since any other type fails the cast. The prepared
    // image is handled through the path that prepareContainerImage returns.
    val file = java.io.File(session.graph.media.prepareContainerImage(uri as android.net.Uri, true).path)
    try {
        // The token is requested for an image upload with the file's name and length and the type
        // image/jpeg. Its objectKey is the value that is confirmed and returned.
        val token = session.fileApi.uploadToken("image", file.name, file.length(), "image/jpeg", 0L)
        // The order is fixed: get a token, put the bytes into object storage, then complete with
        // the same key, so complete is only called after the upload has succeeded.
        session.objectStorage.put(token, file)
        session.fileApi.complete(token.objectKey)
        return token.objectKey
    } finally {
        // The file at the prepared path is deleted in finally, whether the upload succeeds or
        // throws.
        file.delete()
    }
}
