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
import im.app.ui.components.SheetAction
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
import im.app.ui.components.Toasts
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
        HomeSearch.search(query.value, users.values, emptyList(), session.userId, false, friendMap.value.keys).contacts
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
        // 手机号直接查；极客号要等用户点了「查找极客号」再查；本地有命中时不查。
        lookupPhone(trimmedQuery, contacts, session, round, lookupTick, selfTenantId)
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
                AddFriendContent(openScan, hasPersonalTenant, openOrg, openPhoneContacts, openMyQr, me, c, session)
            }
        } else if (found != null && found.isNotEmpty()) {
            // Server hits take priority over local contacts.
            LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
                // Each row is marked as an existing friend when friendMap contains its userId.
                items(found) { u ->
                    PersonRow(
                        u,
                        u.userId,
                        u.name.orEmpty(),
                        if (friendMap.value.containsKey(u.userId)) "已是好友" else "",
                        { openProfile(u.userId.toString()) },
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
                    items(contacts) { u ->
                        PersonRow(
                            u,
                            u.userId,
                            u.name.orEmpty(),
                            if (friendMap.value.containsKey(u.userId)) "已是好友" else "",
                            { openProfile(u.userId.toString()) },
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
        loadMyQrCode(session, failed, text)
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
    val idLabel = me?.let(ProfileRules::imIdLabel).orEmpty()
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
        refreshFriendRequests(session)
    }
    // 申请列表变化时补齐申请人资料。
    LaunchedEffect(friendRequests.value) {
        // This runs again for each emitted list.
        ensureRequestUsers(session, friendRequests)
    }
    Column(Modifier.fillMaxSize()) {
        SecondaryAppBar("新的朋友", onBack, actions = {
            ImIcon(R.drawable.ic_person_add, c.text, 20.dp, Modifier.clickable(onClick = addFriend))
        })
        val rs = friendRequests.value
        when {
            rs == null -> Unit
            rs.isEmpty() ->
                EmptyState(R.drawable.ic_person_add, "还没有好友申请", actionLabel = "添加好友", onAction = addFriend)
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
                            // 收到的申请显示发起方，发出的申请显示接收方。
                            val incoming = req.toUserId == session.userId
                            val id = if (incoming) req.fromUserId else req.toUserId
                            val hit = users.value[id]
                            // When the profile is missing or has an empty name, the name falls
                            // back to prettyUserId built from the other party's id.
                            val displayName = hit?.name?.takeIf { it.isNotEmpty() }
                                ?: CardUi.prettyUserId(null, id)
                            val intro = req.message.ifBlank { if (incoming) "请求加你为好友" else "你向对方发出了好友申请" }
                            PersonRow(hit, id, displayName, intro, { openProfile(id.toString()) }) {
                                FriendRequestActions(
                                    session, req, c, scope,
                                    // 通过后打开与对方的单聊。
                                    { r -> scope.launch { runCatching { session.openSingleChat(r.fromUserId) }.onSuccess { openChat(it.toString()) }.onFailure { Toasts.show("网络不可用，请稍后再试") } } },
                                    working, reqToReject, loadError,
                                )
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
            listOf(SheetAction("拒绝申请", false) {
                reqToReject.value = null
                scope.launch {
                    working.value = true
                    newFriendsRun({ session.friends.reject(req.requestId) }, loadError, working)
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
    userId: Long,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    val c = LocalImColors.current
    // The title is both the displayed name and the avatar label.
    im.app.ui.components.PersonRow(
        name = title,
        avatar = {
            PersonRowLambda(title, user, userId)()
        },
        subtitle = subtitle,
        modifier = Modifier.background(c.surface),
        trailing = { trailing() },
        onClick = onClick,
    )
}
