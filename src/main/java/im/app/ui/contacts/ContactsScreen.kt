/*
 * Renders the contacts tab: ContactsScreen collects the account's users, friends, friend requests,
 * tenant flags, tenant links and file-helper flag from AccountSession, splits the friends into
 * lettered sections plus an external list through FriendIndex, and shows them in one LazyColumn
 * below a run of fixed entry rows. IndexBar sits over the list's right edge and reports the letter
 * under the finger back to ContactsScreen. ContactsScreen then shows a letter bubble and scrolls
 * by counting list items, so the order of items in the LazyColumn and headerCount must stay in
 * step. EntryRow and FriendRow draw the two kinds of row and share the ROW_START and ROW_END
 * insets with the section headers.
 */
package im.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.PersonRow
import im.app.ui.components.BandHeader
import im.app.ui.components.Divider
import im.app.ui.components.EntryTileColors
import im.app.ui.components.Glyph
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RoundIconBadge
import im.app.ui.components.TabAppBar
import im.app.ui.components.Toasts
import im.app.ui.components.Avatar
import androidx.compose.ui.draw.alpha
import im.app.ui.components.UnreadBadge
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.theme.fixedSp
import im.app.ui.theme.unscaled
import im.core.model.User
import im.core.presentation.Badge
import im.core.presentation.FriendIndex
import kotlinx.coroutines.launch

/**
 * Start inset shared by entry rows, friend rows and section headers, so icons, avatars and header
 * text line up in one column.
 */
val ROW_START = 16.dp
/**
 * End inset for rows; the dividers subtract PAGE_GUTTER from it.
 */
val ROW_END = 30.dp

/**
 * Char overload for FriendIndex section letters; it draws the same band as the String version.
 */
@Composable
fun SectionHeader(c: Char) = SectionHeader(c.toString())

/** Letter band header — the index-bar jump target. */
@Composable
fun SectionHeader(text: String) = BandHeader(text, ROW_START)

/**
 * Every navigation target is passed in as a callback, and the screen itself only reads session
 * state and scroll state.
 */
@Composable
fun ContactsScreen(
    session: AccountSession,
    openProfile: (User) -> Unit,
    openMyGroups: () -> Unit,
    openNewFriends: () -> Unit,
    addFriend: () -> Unit,
    openOrg: () -> Unit,
    openTenantLinks: () -> Unit,
    openSearch: () -> Unit,
    openFileHelper: (Long) -> Unit,
) {
    val colors = LocalImColors.current
    val coroutineScope = rememberCoroutineScope()
    val users by session.users.collectAsStateWithLifecycle()
    val friendsState = session.friendMap.collectAsStateWithLifecycle()
    val friends by friendsState
    // Keyed on session, so the request flow is built once per session and not on every
    // recomposition, which would restart collection.
    val friendRequests = remember(session) { session.db.friends.observeRequests() }
    val requests by friendRequests.collectAsStateWithLifecycle(initialValue = emptyList())
    // Counts requests with status 0 whose receiver is the signed-in user. Requests this user sent
    // are left out, and the count feeds the badge on the new-friends row.
    val pendingCount = requests.count { it.status == 0 && it.toUserId == session.userId }
    val selfTenantId by session.selfTenantId.collectAsStateWithLifecycle()
    val personalTenant by session.personalTenant.collectAsStateWithLifecycle()
    val personalIdentity by session.personalIdentity.collectAsStateWithLifecycle()
    // Either personal flag hides the organisation-structure entry further down.
    val hasPersonal = personalTenant || personalIdentity
    val tenantLinks by session.tenantLinks.collectAsStateWithLifecycle()
    // With a personal identity the tenant-links entry is hidden even when links exist.
    val links = if (personalIdentity) emptyList() else tenantLinks
    val fileHelper by session.fileHelperEntry.collectAsStateWithLifecycle()
    val openFileHelperChat = rememberFileHelperOpener(session, openFileHelper)
    // First frame uses the index built from the current snapshot; later changes are produced anew.
    val initialIndex = remember {
        // This remember has no keys, so this pair is built once. Later changes come only from the
        // produceState below.
        FriendIndex.sections(friends.values, users, selfTenantId, personalIdentity) to
            FriendIndex.externals(friends.values, users, selfTenantId, personalIdentity)
    }
    // The producer runs again whenever friends, users, selfTenantId or personalIdentity changes,
    // and it replaces both lists together.
    val index by produceState(initialIndex, friends, users, selfTenantId, personalIdentity) {
        value = FriendIndex.sections(friends.values, users, selfTenantId, personalIdentity) to
            FriendIndex.externals(friends.values, users, selfTenantId, personalIdentity)
    }
    val (sections, externals) = index
    // Number of fixed entry rows above the first section.
    val headerCount = (if (fileHelper) 1 else 0) + 2 +
        (if (links.isNotEmpty()) 1 else 0) + (if (hasPersonal) 0 else 1)
    val listState = rememberLazyListState()
    // Holds the letter under the finger on IndexBar. It is null when no drag is active, and it
    // drives the centred bubble.
    var selectedLetter by remember { mutableStateOf<Char?>(null) }
    // Keyed on the friends map, so a new map cancels any running hydrate call and starts one with
    // the new key set.
    LaunchedEffect(friends) {
        // Load the profiles of the current friends into the local user store.
        ensureFriends(session, friendsState)
    }
    Column(Modifier.fillMaxSize()) {
        TabAppBar("通讯录", actions = {
            IconButton(onClick = openSearch) { ImIcon(R.drawable.ic_search, colors.text, 22.dp) }
            IconButton(onClick = addFriend) { ImIcon(R.drawable.ic_add, colors.text, 22.dp) }
        })
        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().stretchOverscroll(),
                state = listState,
            ) {
                // Stable string keys let the LazyColumn keep scroll position and item state as
                // conditional rows appear or disappear.
                item("entry-new-friends") {
                    EntryRow(
                        icon = {
                            RoundIconBadge(
                                glyph = Glyph.FriendAdd,
                                tint = Color.White,
                                bg = Color(EntryTileColors.NewFriends.toULong()),
                                size = 38.dp,
                            )
                        },
                        title = "新的朋友",
                        badge = if (pendingCount > 99) Badge.Count("99+") else if (pendingCount > 0) Badge.Count(pendingCount.toString()) else Badge.None,
                        showDivider = true,
                        onClick = openNewFriends,
                    )
                }
                item("entry-my-groups") {
                    EntryRow(
                        icon = {
                            RoundIconBadge(
                                glyph = Glyph.Groups,
                                tint = Color.White,
                                bg = Color(EntryTileColors.Groups.toULong()),
                            )
                        },
                        title = "我的群组",
                        badge = Badge.None,
                        showDivider = true,
                        onClick = openMyGroups,
                    )
                }
                // The conditional items from here to the organisation row are the ones headerCount
                // counts. Their order and conditions must match it.
                if (fileHelper) item("entry-file-helper") {
                    EntryRow(
                        icon = {
                            RoundIconBadge(
                                glyph = Glyph.Chat,
                                tint = colors.onAccent,
                                bg = colors.accent,
                            )
                        },
                        title = "文件传输助手",
                        badge = Badge.None,
                        showDivider = true,
                        onClick = openFileHelperChat,
                    )
                }
                if (links.isNotEmpty()) item("entry-tenant-links") {
                    EntryRow(
                        icon = {
                            RoundIconBadge(
                                glyph = Glyph.Location,
                                tint = colors.onAccent,
                                bg = colors.accent,
                            )
                        },
                        title = "点对点互通",
                        badge = Badge.None,
                        showDivider = true,
                        onClick = openTenantLinks,
                    )
                }
                if (!hasPersonal) item("entry-org-structure") {
                    EntryRow(
                        icon = {
                            RoundIconBadge(
                                glyph = Glyph.OrgChart,
                                tint = colors.onAccent,
                                bg = colors.accent,
                            )
                        },
                        title = "通讯录",
                        badge = Badge.None,
                        showDivider = true,
                        onClick = openOrg,
                    )
                }
                sections.forEach { section ->
                    item("section-${section.letter}") { SectionHeader(section.letter) }
                    // Section entries carry a "friend-" key prefix and externals an "external-"
                    // prefix, so the two lists' keys stay apart in the one LazyColumn.
                    items(
                        section.entries,
                        key = { "friend-${it.friend.userId}" },
                    ) { entry ->
                        FriendRow(
                            entry, isLast = entry == section.entries.last(),
                            onClick = {
                                entry.user?.let(openProfile)
                                    ?: openProfile(placeholderUser(entry.friend.userId, entry.title))
                            },
                        )
                    }
                }
                // The external header and its rows come after all lettered sections. IndexBar
                // cannot jump to them, because only section letters are looked up.
                if (externals.isNotEmpty()) item(
                    key = "section-其他联系人",
                ) { SectionHeader("其他联系人") }
                items(
                    externals,
                    key = { "external-${it.friend.userId}" },
                ) { entry ->
                    FriendRow(
                        entry, isLast = entry == externals.last(),
                        onClick = {
                            entry.user?.let(openProfile)
                                ?: openProfile(placeholderUser(entry.friend.userId, entry.title))
                        },
                    )
                }
            }
            // Rebuilt only when sections changes. Letters missing from this set are drawn dimmed
            // on the rail.
            val letters = remember(sections) { sections.map { it.letter }.toSet() }
            // Letters with no section still reach onSelect and update the bubble. indexOfFirst
            // returns -1 for them, so no scroll happens.
            if (sections.isNotEmpty()) IndexBar(
                letters = letters,
                onSelect = { letter ->
                    selectedLetter = letter
                    val target = sections.indexOfFirst { it.letter == letter }
                    if (target >= 0) {
                        // Each section occupies its header item plus one item per entry.
                        val position = headerCount + sections.take(target).sumOf { it.entries.size + 1 }
                        // scrollToItem is a suspend function, so it runs in the screen's coroutine
                        // scope. Each newer call moves the list again while the finger drags.
                        coroutineScope.launch { listState.scrollToItem(position) }
                    }
                },
                modifier = Modifier.align(Alignment.CenterEnd),
            )
            // The bubble stays until IndexBar reports null at the end of the gesture.
            selectedLetter?.let { letter ->
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(72.dp)
                        .clip(RoundedCornerShape(ImRadius.card))
                        .background(colors.ink),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        letter.toString(), color = colors.onInk,
                        style = ImType.display.copy(fontSize = fixedSp(32f)),
                    )
                }
            }
        }
    }
}

/** Opens the file helper's chat (creating it on the server the first time). */
@Composable
fun rememberFileHelperOpener(session: AccountSession, openFileHelper: (Long) -> Unit): () -> Unit {
    val scope = rememberCoroutineScope()
    return remember(session, openFileHelper) {
        {
            scope.launch {
                runCatching { session.openFileHelper() }
                    .onSuccess(openFileHelper)
                    .onFailure { Toasts.show("网络不可用，请稍后再试") }
            }
            Unit
        }
    }
}

/** A user known only by id and a display name, for a friend whose profile is not loaded yet. */
private fun placeholderUser(userId: Long, name: String) =
    User(userId, name, "", "", "", "", 0L, 1, 0L, 0, "", 0, "", "", "", 1, 0L, "", 0, null)

// ─────────────────── entry row (inset dividers) ───────────────────

@Composable
fun EntryRow(
    title: String,
    badge: Badge,
    showDivider: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    val colors = LocalImColors.current
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClick = onClick)
                .padding(start = ROW_START, end = ROW_END),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Spacer(Modifier.width(12.dp))
            Text(title, Modifier.weight(1f), color = colors.text, style = ImType.rowTitle)
            UnreadBadge(badge)
            Spacer(Modifier.width(6.dp))
            ImIcon(R.drawable.ic_chevron_right, colors.text5, 18.dp)
        }
        if (showDivider) {
            // The 52.dp start inset is the 40.dp icon tile plus the 12.dp spacer, so the divider
            // begins under the title text, not under the icon.
            Divider(Modifier.padding(start = ROW_START + 52.dp, end = ROW_END - PAGE_GUTTER))
        }
    }
}

/**
 * Convenience overload that draws a drawable resource as a white 22.dp icon on a rounded 40.dp
 * tile of the given colour.
 */
@Composable
fun EntryRow(
    iconRes: Int, background: Color,
    title: String,
    badge: Badge, showDivider: Boolean, onClick: () -> Unit,
) {
    EntryRow(title, badge, showDivider, onClick) {
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(ImRadius.card))
                .background(background),
            contentAlignment = Alignment.Center,
        ) {
            ImIcon(iconRes, Color.White, 22.dp)
        }
    }
}

@Composable
fun FriendRow(entry: FriendIndex.Entry, isLast: Boolean, onClick: () -> Unit) {
    // Departed users are muted and their subtitle is prefixed with 已离职.
    val disabled = entry.user?.isDisabled == true
    // Empty parts are dropped before joining. An empty subtitle gives just 已离职, and a subtitle
    // "Sales" gives "已离职 · Sales".
    val secondary = if (disabled) {
        listOf("已离职", entry.subtitle).filter { it.isNotEmpty() }.joinToString(" · ")
    } else {
        entry.subtitle
    }
    PersonRow(
        avatar = {
            val u = entry.user ?: placeholderUser(entry.friend.userId, entry.title)
            Avatar(u.name, u.userId, 40.dp, modifier = if (disabled) Modifier.alpha(0.5f) else Modifier)
        },
        name = entry.title,
        subtitle = secondary,
        disabled = disabled,
        showDivider = !isLast,
        inset = ROW_END - PAGE_GUTTER,
        workStatus = entry.user?.workStatus,
        onClick = onClick,
    )
}

/**
 * Reports letters from FriendIndex.LETTERS for the whole gesture, and null once it ends. It does
 * not check whether the letter has a section.
 */
@Composable
fun IndexBar(
    letters: Set<Char>,
    onSelect: (Char?) -> Unit,
    modifier: Modifier,
) {
    val colors = LocalImColors.current
    // The gesture loop below is started once because pointerInput is keyed on Unit. Reading
    // through this state means it always calls the latest onSelect without restarting the
    // detector.
    val currentOnSelect = rememberUpdatedState(onSelect)
    Column(
        modifier = modifier
            .width(26.dp)
            .fillMaxHeight(0.78f)
            .systemGestureExclusion()
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consuming the down and each move stops the LazyColumn underneath from
                    // scrolling with the finger.
                    down.consume()
                    val all = FriendIndex.LETTERS
                    fun select(y: Float) {
                        // Splits the rail height into equal slots, one per letter. Example: with
                        // 26 letters and a height of 520px, y = 130 gives slot 6. A y above or
                        // below the rail is clamped to the first or last letter.
                        val slot = (y / size.height * all.size).toInt().coerceIn(0, all.lastIndex)
                        currentOnSelect.value(all[slot])
                    }
                    select(down.position.y)
                    while (true) {
                        // The loop ends when the original pointer is gone from the event or has
                        // been lifted. Moves of other pointers are ignored.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()
                        select(change.position.y)
                    }
                    currentOnSelect.value(null)
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Each letter gets weight 1f, so the slots have equal heights, which matches the
        // proportional slot maths in select.
        FriendIndex.LETTERS.forEach { letter ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    letter.toString(),
                    color = if (letter in letters) colors.text2 else colors.text5,
                    // Unscaled so the full rail stays visible at large font scales.
                    style = ImType.badge.copy(fontWeight = FontWeight(650)).unscaled(),
                )
            }
        }
    }
}
