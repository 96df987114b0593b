/*
 * Screens for adding friends, showing your own QR code and handling incoming friend requests, all
 * driven by live state read from an AccountSession. AddFriendScreen filters cached users locally
 * as the query changes. Only when nothing matches does it ask the server, through a keyed effect
 * whose result goes into a Lookup state that decides which branch renders. NewFriendsScreen
 * observes stored requests, starts a load and a profile prefetch, and groups rows by date. It runs
 * accept and reject calls in its own coroutine scope, where a shared working flag disables the
 * buttons and a loadError message clears itself after two seconds. MyQrCode reuses the session's
 * cached code while it is still valid and fetches a new one otherwise, and PersonRow wraps the
 * shared component row that both lists use.
 */
package im.app.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.ActionSheet
import im.app.ui.components.BandHeader
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_ROW_HEIGHT
import im.app.ui.components.QrCode
import im.app.ui.components.RowDivider
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.FriendRequest
import im.core.model.User
import im.core.presentation.CardUi
import im.core.presentation.FriendRequestGroups
import im.core.presentation.HomeSearch
import im.core.presentation.ProfileRules
import com.jk.im.R
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 1 开头的 11 位手机号。 */
val LOOKUP_PHONE = Regex("^1\\d{10}$")

/** 添加好友：输入为空时显示各入口；有输入时先搜本地联系人，搜不到再按手机号 / 极客号查询。 */
@Composable
fun AddFriendScreen(
    session: AccountSession,
    onBack: () -> Unit,
    openProfile: (String) -> Unit,
    openScan: () -> Unit,
    openMyQr: () -> Unit,
    openOrg: () -> Unit,
    openPhoneContacts: () -> Unit,
) {
    val c = LocalImColors.current
    val query = rememberSaveable { mutableStateOf("") }
    // Read as a plain value so that the remember below gets a new key whenever the user map
    // changes.
    val users = session.users.collectAsStateWithLifecycle().value
    val friendMap = session.friendMap.collectAsStateWithLifecycle()
    // Keyed on the untrimmed query, so adding a trailing space recomputes the match even though
    // the lookup key below stays the same; only the contacts part of the search result is used.
    val contacts = remember(query.value, users) {
        HomeSearch.search(query.value, users.values, emptyList(), session.userId, false).contacts
    }
    // This can be null until your own profile is in the map, and it is passed to AddFriendOptions
    // as it is.
    val me = users[session.userId]
    val selfTenantId = session.selfTenantId.collectAsStateWithLifecycle()
    // 有个人空间或个人身份时显示空间入口。
    val personalTenant = session.personalTenant.collectAsStateWithLifecycle()
    val personalIdentity = session.personalIdentity.collectAsStateWithLifecycle()
    // Either flag alone is enough, so having no personal space but a personal identity still gives
    // true.
    val hasPersonalTenant = personalTenant.value || personalIdentity.value
    val round = remember { mutableStateOf<Lookup>(Lookup.Idle) }
    // 用户点「查找极客号」时记下要查的关键词。
    val lookupTick = remember { mutableStateOf<String?>(null) }
    // Trimmed once here so that the effect key and the phone check ignore spaces around the input.
    val trimmedQuery = query.value.trim()
    // The effect restarts, cancelling any request in flight, whenever the trimmed query changes,
    // local matches appear or vanish, or a lookup is asked for. Only whether contacts is empty is
    // part of the key, so swapping one non-empty match list for another does not restart it.
    LaunchedEffect(trimmedQuery, contacts.isEmpty(), lookupTick.value) {
        // Any local hit or an empty query resets the state to Idle, so the server is asked only
        // when local search finds nothing.
        if (trimmedQuery.isEmpty() || contacts.isNotEmpty()) { round.value = Lookup.Idle; return@LaunchedEffect }
        // 手机号直接查；极客号要等用户点了「查找极客号」再查。
        val lookupKey: String = if (LOOKUP_PHONE.matches(trimmedQuery)) trimmedQuery else {
            // For a query that is not phone-shaped, the tick must equal the current trimmed query.
            // The text field callback clears the tick on every edit, so typing after tapping the
            // entry goes back to Idle until the entry is tapped again.
            val tick = lookupTick.value?.trim()
            if (tick == null || tick != trimmedQuery) { round.value = Lookup.Idle; return@LaunchedEffect }
            tick
        }
        // Loading is set before the call so that the spinner branch shows while the request
        // suspends.
        round.value = Lookup.Loading
        when (val r = session.http.lookupUser(lookupKey)) {
            is im.data.network.ApiResult.Ok -> {
                val user = r.value
                // An Ok result can carry a null user, which becomes an empty Found list. That list
                // shows neither the result rows nor the spinner, and the screen falls through to
                // the not-found empty state with no detail line.
                round.value = Lookup.Found(if (user != null) arrayListOf(user) else arrayListOf())
            }
            is im.data.network.ApiResult.Err -> when (val e = r.error) {
                is im.data.network.ApiError.Unauthorized -> { round.value = Lookup.Idle; session.onAuthLost() }
                is im.data.network.ApiError.NotFound -> round.value =
                    Lookup.Failed(if (LOOKUP_PHONE.matches(lookupKey)) "还没有这个手机号的极客号" else "还没有这个极客号的用户")
                else -> round.value = Lookup.Failed("查询失败：${(e as? im.data.network.ApiError.Server)?.msg ?: "网络异常"}")
            }
        }
    }
    // This is null for every state except Found.
    val found = (round.value as? Lookup.Found)?.rows
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar("添加好友", onBack)
        SearchField(
            query.value,
            { query.value = it; lookupTick.value = null },
            "姓名、拼音、极客号或手机号",
            Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        )
        // isBlank is checked on the raw query, so input made only of spaces shows the entry
        // options, while the effect sees an empty trimmed query and stays Idle.
        if (query.value.isBlank()) {
            // 空输入：扫一扫、空间、手机联系人、我的二维码等入口。
            BoxWithConstraints(Modifier.fillMaxSize()) {
                AddFriendOptions(openScan, hasPersonalTenant, openOrg, openPhoneContacts, openMyQr, me, c, session)
            }
        } else if (found != null && found.isNotEmpty()) {
            // Server hits take priority over local contacts, and they get tenant id 0L, unlike the
            // selfTenantId used for local hits further down.
            LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
                // Each row is marked as an existing friend when friendMap contains its userId.
                items(found) { u ->
                    PersonRow(
                        u,
                        0L,
                        u.name.orEmpty(),
                        if (friendMap.value.containsKey(u.userId)) "已是好友" else "",
                        { openProfile(u.userId) },
                    ) {}
                }
            }
        } else if (contacts.isEmpty() && round.value == Lookup.Loading) {
            // The spinner shows only when there are no local matches, matching the effect, which
            // never starts loading while contacts exist.
            LoadingState("正在查找…")
        } else when {
            // 输入形如极客号时不直接提示「找不到」，给一个「查找极客号：xxx」入口，点一下再查。
            contacts.isEmpty() && round.value is Lookup.Idle
                && !LOOKUP_PHONE.matches(query.value.trim())
                && query.value.trim().isNotEmpty() && !CardUi.isPhoneValid(query.value.trim())
                && ProfileRules.imIdError(query.value.trim()) == null -> {
                // keep captures the trimmed text at composition, so the click stores exactly the
                // string the effect compares against trimmedQuery.
                val keep = query.value.trim()
                Column {
                    // This entry appears only while the state is Idle and the query is not
                    // phone-shaped, fails CardUi.isPhoneValid and passes imIdError. Once a lookup
                    // fails, the state moves to Failed and this entry gives way to the empty
                    // state.
                    EntryRow(R.drawable.ic_person_search, "查找极客号：${query.value.trim()}") {
                        lookupTick.value = keep
                    }
                }
            }
            // This branch is reached for Failed, for an empty Found, and for Idle queries that
            // fail the id checks. Only Failed supplies a second line, and an empty message is
            // dropped.
            contacts.isEmpty() -> EmptyState(
                R.drawable.ic_search_off,
                "没有找到「${query.value.trim()}」",
                (round.value as? Lookup.Failed)?.text?.takeIf { it.isNotEmpty() },
            )
            else -> {
                // 本地联系人命中。
                LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
                    // Local hits pass selfTenantId, and 0L while it is still null.
                    items(contacts) { u ->
                        PersonRow(
                            u,
                            selfTenantId.value ?: 0L,
                            u.name.orEmpty(),
                            if (friendMap.value.containsKey(u.userId)) "已是好友" else "",
                            { openProfile(u.userId) },
                        ) {}
                    }
                }
            }
        }
    }
}

/** 一行入口：图标 + 标题 + 右侧箭头，下方分隔线。 */
@Composable
fun EntryRow(icon: Int, title: String, onClick: () -> Unit) {
    val c = LocalImColors.current
    // The whole column, divider included, is the click target.
    Column(Modifier.clickable(onClick = onClick)) {
        // heightIn keeps the row at least PERSON_ROW_HEIGHT so it lines up with person rows, yet
        // lets it grow for larger text.
        Row(
            Modifier.fillMaxWidth().heightIn(min = PERSON_ROW_HEIGHT).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            ImIcon(icon, c.text3, 20.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title the width that is left over, so a long title ellipsizes
            // on one line instead of pushing the chevron off.
            Text(
                title,
                Modifier.weight(1f),
                color = c.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = ImType.panel,
            )
            // 最右 chevron 指示「点进去有下文」。
            im.app.ui.components.ImIcon(R.drawable.ic_chevron_right, c.text5, 18.dp, Modifier.padding(start = 4.dp))
        }
        RowDivider()
    }
}

// 分组头：全宽 BandHeader。
@Composable
fun GroupHeader(text: String) {
    BandHeader(text)
}

/** 我的二维码：会话内缓存未过期（留 60 秒余量）就直接用，否则重新获取；失败时点一下重试。 */
@Composable
fun MyQrCode(session: AccountSession, size: Dp) {
    val c = LocalImColors.current
    // Expiry is compared with device time corrected by clockOffsetMs plus 60 000 ms, so a code
    // that expires 30 seconds from now counts as expired and is fetched again.
    val cached = session.myQr?.takeIf { it.expiresAt > System.currentTimeMillis() + session.clockOffsetMs + 60_000 }
    // The cached text seeds this state once; remember has no key, so later changes to session.myQr
    // do not reach a code that is already shown.
    val text = remember { mutableStateOf(cached?.qrText ?: "") }
    val failed = remember { mutableStateOf(false) }
    val retry = remember { mutableIntStateOf(0) }
    // Keyed on retry, so each tap runs the fetch again; the early return skips the fetch when text
    // is already present, including when it came from the cache.
    LaunchedEffect(retry.intValue) {
        if (text.value.isNotEmpty()) return@LaunchedEffect
        // Any Err sets failed.
        when (val r = session.getMyQr()) {
            is im.data.network.ApiResult.Ok -> text.value = r.value.qrText
            is im.data.network.ApiResult.Err -> failed.value = true
        }
    }
    when {
        // Text is checked before failed, so a successful retry shows the code even though failed
        // is still true.
        text.value.isNotEmpty() -> QrCode(text.value, size, null)
        failed.value -> Box(
            Modifier.size(size).clip(RoundedCornerShape(ImRadius.small))
                .clickable { retry.intValue++ },
            Alignment.Center,
        ) { Text("加载失败，点击重试", color = c.text3, style = ImType.caption) }
        else -> Spacer(Modifier.size(size))
    }
}

/** 我的二维码页：卡片 { 头像/姓名/极客号 → 二维码(240) }。 */
@Composable
fun MyQrScreen(session: AccountSession, onBack: () -> Unit) {
    val c = LocalImColors.current
    // Your own profile comes from the live users map; before it arrives, name is empty and idLabel
    // comes from imIdLabel(null).
    val me = session.users.collectAsStateWithLifecycle().value[session.userId]
    val name = me?.name ?: ""
    val idLabel = ProfileRules.imIdLabel(me)
    Column(Modifier.fillMaxSize()) {
        SecondaryAppBar("我的二维码", onBack)
        // 白卡：头像/姓名/极客号 + 二维码。
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp).clip(RoundedCornerShape(ImRadius.card))
                .border(1.dp, c.border, RoundedCornerShape(ImRadius.card)).background(c.surface).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Avatar(name, session.userId, 48.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(name, color = c.text, style = ImType.head)
                    // The id line is left out when the label is empty.
                    if (idLabel.isNotEmpty()) Text(idLabel, color = c.text3, style = ImType.caption)
                }
            }
            Spacer(Modifier.height(20.dp))
            MyQrCode(session, 240.dp)
        }
    }
}

/** 新的朋友：好友申请列表，按「近三天 / 三天前」分组；可同意或拒绝（拒绝前弹确认）。 */
@Composable
fun NewFriendsScreen(
    session: AccountSession,
    onBack: () -> Unit,
    openProfile: (userId: String) -> Unit,
    /** 同意申请后就绪的直聊 conversationId：调用方跳到该会话。 */
    openChat: (conversationId: String) -> Unit,
    /** 「+」→ 添加好友（AddFriendScreen）。 */
    addFriend: () -> Unit,
) {
    val c = LocalImColors.current
    val scope = rememberCoroutineScope()
    val users = session.users.collectAsStateWithLifecycle()
    // remember(session) keeps one Flow per session, so recomposition does not subscribe to the
    // database query again.
    val requestsFlow = remember(session) { session.db.friends.observeRequests() }
    // 首帧未发射时为 null。
    val friendRequests = requestsFlow.collectAsStateWithLifecycle(initialValue = null)

    // Accept and reject share this flag, so while any request runs, the buttons on every row are
    // disabled.
    val working = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val reqToReject = remember { mutableStateOf<FriendRequest?>(null) }

    // Keyed on Unit, so the load runs once when the screen enters; the screen renders from the
    // observed flow, not from what this call returns.
    LaunchedEffect(Unit) {
        session.loadRequests()
    }
    // 申请列表变化时补齐申请人资料。
    LaunchedEffect(friendRequests.value) {
        // This runs again for each emitted list, and requests without an inviterId are skipped.
        session.prefetchUserProfiles(friendRequests.value.orEmpty().mapNotNull { it.inviterId })
    }
    Column(Modifier.fillMaxSize()) {
        SecondaryAppBar("新的朋友", onBack, trailing = {
            ImIcon(R.drawable.ic_person_add, c.text, 20.dp, Modifier.clickable(onClick = addFriend))
        })
        val rs = friendRequests.value
        when {
            rs == null -> Unit
            rs.isEmpty() ->
                EmptyState(R.drawable.ic_person_add, "还没有好友申请", action = "添加好友", onAction = addFriend)
            else -> {
                // 以今天往前两天为界：近三天一组，更早的一组。
                val reqGroups = remember(rs) {
                    // now is read once, when the remember runs. Because the block is keyed only on
                    // rs, the groups are not recomputed when midnight passes while the list stays
                    // the same.
                    val now = System.currentTimeMillis()
                    val zone = ZoneId.systemDefault()
                    // The cutoff is the date two days before today in the device zone, and the
                    // check is inclusive. If today is Friday, requests updated on Wednesday,
                    // Thursday or Friday go in the first group, and Tuesday or earlier in the
                    // second.
                    val recentCutoff = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().minusDays(2)
                    // Sorting newest first before partition keeps each group newest first, because
                    // partition preserves order.
                    val sortedReqs = rs.sortedByDescending { it.updatedAt }
                    val (nearReqs, oldReqs) = sortedReqs.partition {
                        !Instant.ofEpochMilli(it.updatedAt).atZone(zone).toLocalDate().isBefore(recentCutoff)
                    }
                    // Empty groups are dropped, so a header never appears without rows.
                    listOfNotNull(
                        if (nearReqs.isEmpty()) null else FriendRequestGroups.Group("近三天", nearReqs),
                        if (oldReqs.isEmpty()) null else FriendRequestGroups.Group("三天前", oldReqs),
                    )
                }
                LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
                    // The error item sits above all groups and scrolls with the list.
                    loadError.value?.let { msg ->
                        item("err") {
                            Text(msg, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = c.danger, style = ImType.small)
                        }
                    }
                    for ((gName, gReqs) in reqGroups) {
                        // Header keys use the group name, and the two names differ, so the keys
                        // stay unique.
                        item("grp:$gName") { GroupHeader(gName) }
                        items(gReqs) { req ->
                            val id = req.inviterId
                            val hit = id?.let { users.value[it] }
                            // When the profile is missing or has an empty name, the name falls
                            // back to prettyUserId built from the request's own name and inviter
                            // id.
                            val displayName = hit?.name?.takeIf { it.isNotEmpty() }
                                ?: CardUi.prettyUserId(req.name, req.inviterId)
                            // A row without an inviterId gets no buttons, and tapping it does
                            // nothing.
                            PersonRow(hit, 0L, displayName, "", { if (id != null) openProfile(id) }) {
                                if (id != null) {
                                    Box(
                                        Modifier.clip(RoundedCornerShape(ImRadius.small))
                                            .clickable(enabled = !working.value) {
                                                // The scope belongs to this composable, so the call
                                                // survives recomposition but not leaving the screen.
                                                scope.launch {
                                                    working.value = true
                                                    when (val r = session.acceptFriendRequest(id, req.source)) {
                                                        is im.data.network.ApiResult.Ok -> {
                                                            loadError.value = null
                                                            // Ok carries an optional conversation id, and only a
                                                            // non-null id opens the chat.
                                                            r.value?.let { openChat(it) }
                                                        }
                                                        is im.data.network.ApiResult.Err -> when (val err = r.error) {
                                                            is im.data.network.ApiError.Unauthorized -> session.onAuthLost()
                                                            is im.data.network.ApiError.Server -> loadError.value = err.msg
                                                            else -> loadError.value = "网络异常"
                                                        }
                                                    }
                                                    // Reset after every outcome, which enables the
                                                    // buttons on all rows again.
                                                    working.value = false
                                                }
                                            }
                                            .padding(horizontal = 12.dp, vertical = 6.dp),
                                    ) { Text("接受", color = c.brand, style = ImType.label) }
                                    Box(
                                        Modifier.clip(RoundedCornerShape(ImRadius.small))
                                            .clickable(enabled = !working.value) { reqToReject.value = req }
                                            .padding(horizontal = 12.dp, vertical = 6.dp),
                                    ) { Text("拒绝", color = c.text3, style = ImType.label) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 拒绝二次确认。
    reqToReject.value?.let { req ->
        ActionSheet(
            { reqToReject.value = null },
            listOf(im.core.presentation.MeetingUi.Action("拒绝申请", false) {
                scope.launch {
                    working.value = true
                    // A request with no inviterId becomes a local Server error carrying its own
                    // message, without calling the server; other outcomes are handled as in
                    // accept.
                    when (val r = req.inviterId?.let {
                        session.rejectFriendRequest(it, req.source, null)
                    } ?: im.data.network.ApiResult.Err(im.data.network.ApiError.Server("无效申请"))) {
                        is im.data.network.ApiResult.Ok -> loadError.value = null
                        is im.data.network.ApiResult.Err -> when (val e = r.error) {
                            is im.data.network.ApiError.Unauthorized -> session.onAuthLost()
                            is im.data.network.ApiError.Server -> loadError.value = e.msg
                            else -> loadError.value = "网络异常"
                        }
                    }
                    working.value = false
                }
            }),
            "拒绝后不会通知对方，对方可以再次向你申请。",
        )
    }

    // 提示显示一会儿后自动消失。
    loadError.value?.let { msg ->
        LaunchedEffect(msg) {
            // The effect is keyed on the message, so a different error restarts the two-second
            // timer, while setting the same text again while it is shown does not.
            delay(2_000)
            loadError.value = null
        }
    }
}

/** 联系人行：头像 + 姓名 + 副标题 + 右侧内容，白底。 */
@Composable
fun PersonRow(
    user: User?,
    tenantId: Long,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    val c = LocalImColors.current
    // Only the user's id reaches the avatar; the title is both the displayed name and the avatar
    // label, and a null user gives an empty id.
    im.app.ui.components.PersonRow(
        title = title,
        avatar = {
            Avatar(title, user?.userId ?: "", 36.dp)
        },
        subtitle = subtitle,
        modifier = Modifier.background(c.surface),
        trailing = { trailing() },
        onClick = onClick,
    )
}
