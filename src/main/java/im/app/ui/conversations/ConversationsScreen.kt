/*
 * Draws the message tab: the top bar with search and the add menu, filter chips, and the
 * conversation list. Rows from conversationRowsFlow are wrapped as ListEntry objects, each
 * carrying a composable that draws its own row, keyed "c" plus the cid. The selected filter picks
 * a subset of those same entries, and ConversationListContent draws them together with the PC bar
 * and the announcements entry. A long press stores the row in `actionsFor`, which opens the action
 * sheet. Delete goes through `confirmDelete`, which opens a second confirming sheet.
 */
package im.app.ui.conversations

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.announce.AnnouncementEntry
import im.app.ui.announce.AnnouncementEntryRow
import im.app.ui.chat.ChatViewModelFriendsLambda
import im.app.ui.components.ActionSheet
import im.app.ui.components.Avatar
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.GroupAvatar
import im.app.ui.components.ImIcon
import im.app.ui.components.ImPopupMenu
import im.app.ui.components.PopupMenuItem
import im.app.ui.components.IconButton48
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.RowDivider
import im.app.ui.components.SheetAction
import im.app.ui.components.TabAppBar
import im.app.ui.components.UnreadBadge
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.Badge
import im.core.presentation.CardUi
import im.core.presentation.ConversationFilter
import im.core.presentation.TimeFormatter
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The home page's message tab: filter chips, an optional PC-login bar, the conversation rows and
 * their long-press actions (pin, mute, mark read or unread, delete).
 */
@Composable
fun ConversationsScreen(
    account: AccountSession,
    openChat: (Long) -> Unit,
    openChatAt: (Long, Long) -> Unit,
    openSearch: () -> Unit,
    addFriend: () -> Unit,
    createGroup: () -> Unit,
    nearbyGroup: () -> Unit,
    openPcLogin: () -> Unit,
    openAnnouncements: () -> Unit,
    openAppNotify: () -> Unit,
) {
    val c = LocalImColors.current
    // The scope that every row and sheet action launches its database work in.
    val scope = rememberCoroutineScope()
    // Null until the first list arrives, which lets the content tell loading apart from an empty
    // list.
    val conversationRows by remember(account) { conversationRowsFlow(account) }.collectAsStateWithLifecycle(null)
    val pc by account.pcLogin.pc.collectAsStateWithLifecycle()
    // Saveable, so the chosen chip survives configuration changes.
    var filter by rememberSaveable { mutableStateOf(ConversationFilter.ALL) }
    val listState = rememberLazyListState()
    // The entry waiting for delete confirmation; non-null shows the confirm sheet.
    val confirmDelete = remember { mutableStateOf<ListEntry?>(null) }
    val notice = remember { mutableStateOf<AnnouncementEntry?>(null) }
    // The announcements entry: the latest announcement, the unread count and the mute flag.
    val announcements by remember(account) { account.db.announcements.observeAll() }.collectAsStateWithLifecycle(emptyList())
    val noticeMuted by account.announcements.muted.collectAsStateWithLifecycle()
    // Rewritten on every composition from the latest announcements and the mute flag.
    notice.value = ChatViewModelFriendsLambda().toAnnouncement(announcements, noticeMuted)
    val time = remember { TimeFormatter(ZoneId.systemDefault()) }
    // The long-pressed row whose action sheet is open, or null.
    val actionsFor = remember { mutableStateOf<ConversationRow?>(null) }
    // Rows are wrapped as list entries; an entry draws its own row.
    val entries = conversationRows?.map { row ->
        // In the mention inbox the row's own tap opens the chat at the mention.
        val open = { if (filter == ConversationFilter.MENTIONS) openChatAt(row.conv.cid, row.conv.mentionSeq) else openChat(row.conv.cid) }
        // Sorted by the row's latest activity; the "c" prefix keeps conversation keys apart from
        // the "pc" and "notice" items of the same list.
        ListEntry(row.lastActivity, "c" + row.conv.cid, rowContent(row, account, time, open, { actionsFor.value = row }))
    }
    val rows = remember { mutableStateOf<List<ListEntry>?>(null) }
    // Overwritten on every composition, so the list content and the mention inbox get the current
    // entries.
    rows.value = entries
    // MENTIONS keeps every row here; a non-null row list implies non-null entries, and each row is
    // matched back to its entry by key.
    val visible = conversationRows?.let { list ->
        list.filter { row ->
            when (filter) {
                ConversationFilter.ALL, ConversationFilter.MENTIONS -> true
                ConversationFilter.SINGLE -> row.group == null && !row.isBot
                ConversationFilter.GROUP -> row.group != null
                ConversationFilter.APPS -> row.isBot
            }
        }.map { row -> entries!!.first { it.key == "c" + row.conv.cid } }
    }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        TabAppBar("消息") {
            IconButton48(R.drawable.ic_search, contentDescription = "搜索", onClick = openSearch)
            // "+" opens the group and friend entries; the create-group pick and the nearby group start only here.
            var addMenu by remember { mutableStateOf(false) }
            Box {
                IconButton48(R.drawable.ic_add, onClick = { addMenu = true })
                // Each item closes the menu before navigating.
                ImPopupMenu(addMenu, { addMenu = false }, listOf(
                    PopupMenuItem("发起群聊", R.drawable.ic_groups) { addMenu = false; createGroup() },
                    PopupMenuItem("面对面建群", R.drawable.ic_location_on) { addMenu = false; nearbyGroup() },
                    PopupMenuItem("添加朋友", R.drawable.ic_person_add) { addMenu = false; addFriend() },
                ))
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = PAGE_GUTTER, vertical = 6.dp),
        ) {
            // One chip per filter, in enum order; every entry needs a label in FILTER_LABELS,
            // since `getValue` throws on a missing key.
            for (f in ConversationFilter.entries) {
                FilterChip(FILTER_LABELS.getValue(f), f == filter) { filter = f }
                Spacer(Modifier.width(8.dp))
            }
        }
        Box(Modifier.fillMaxSize()) {
            // The PC bar text is the device type label followed by 已登录 while a computer is signed
            // in, and null otherwise, which hides the bar.
            ConversationListContent(
                visible, filter, account, openChatAt, null, listState, confirmDelete,
                pc?.let { CardUi.typeLabel(it.deviceType) + "已登录" }, openPcLogin, notice, time, openAnnouncements,
                scope, openAppNotify, openChat, rows, addFriend,
            )
        }
    }
    // Dismissing the sheet clears the long-pressed row.
    actionsFor.value?.let { row ->
        ActionSheet({ actionsFor.value = null }, rowActions(row, account, scope, confirmDelete, entries.orEmpty()), row.title)
    }
    confirmDelete.value?.let { entry ->
        val row = conversationRows?.firstOrNull { "c" + it.conv.cid == entry.key }
        ActionSheet(
            { confirmDelete.value = null },
            listOf(SheetAction("删除", true) { if (row != null) scope.launch { deleteConversation(account, row) } }),
            "删除后，将清空该聊天的消息记录",
        )
    }
}

/**
 * Maps every ConversationFilter to its chip text and must cover all entries.
 */
private val FILTER_LABELS = mapOf(
    ConversationFilter.ALL to "全部",
    ConversationFilter.SINGLE to "单聊",
    ConversationFilter.GROUP to "群聊",
    ConversationFilter.APPS to "应用",
    ConversationFilter.MENTIONS to "@我",
)

/** The long-press actions of a row. */
private fun rowActions(
    row: ConversationRow,
    account: AccountSession,
    scope: CoroutineScope,
    confirmDelete: MutableState<ListEntry?>,
    entries: List<ListEntry>,
): List<SheetAction> {
    val conv = row.conv
    // A conversation marked unread counts as unread, so the third action offers mark-read for it.
    val unread = conv.unread > 0L || conv.markedUnread
    // The actions are pin, mute, mark read or unread, and delete. Delete does not delete at once:
    // it finds the row's entry and opens the confirm sheet.
    return listOf(
        SheetAction(if (conv.isTop) "取消置顶" else "置顶") { scope.launch { toggleTop(account, row) } },
        SheetAction(if (conv.isMuted) "取消免打扰" else "消息免打扰") { scope.launch { toggleMute(account, row) } },
        SheetAction(if (unread) "标为已读" else "标为未读") { scope.launch { markRead(unread, account, conv.cid) } },
        SheetAction("删除", true) { confirmDelete.value = entries.firstOrNull { it.key == "c" + conv.cid } },
    )
}

/** The list rows: each visible entry draws itself, with a divider between rows. */
internal fun LazyListScope.conversationRowsLambda(
    pcBanner: String?,
    visible: List<ListEntry>,
    openPcLogin: () -> Unit,
    appEntry: AppNotifyEntry?,
    notice: MutableState<AnnouncementEntry?>,
    filter: ConversationFilter,
    time: TimeFormatter,
    openAnnouncements: () -> Unit,
    scope: CoroutineScope,
    account: AccountSession,
    openAppNotify: () -> Unit,
    openChat: (Long) -> Unit,
    confirmDelete: MutableState<ListEntry?>,
) {
    // The PC bar comes first, followed by the announcements entry and then the rows.
    if (pcBanner != null) item("pc") { PcLoginBar(pcBanner, openPcLogin) }
    // The announcements entry is shown only under the ALL filter and only once an announcement
    // exists.
    if (filter == ConversationFilter.ALL) notice.value?.let { entry ->
        item("notice") {
            AnnouncementEntryRow(entry, time.listTime(entry.latest.publishedAt, System.currentTimeMillis()), openAnnouncements) {
                // The action runs in the newly launched coroutine's scope and toggles the
                // announcements mute.
                scope.launch { ConversationListEntryAction2(account, entry)(this) }
            }
            RowDivider()
        }
    }
    // Keyed by entry key; each entry's content is cast back to a composable and drawn, with a
    // divider after it.
    items(visible, key = { it.key }) { entry ->
        (entry.content as @Composable () -> Unit)()
        RowDivider()
    }
}

/** The mention inbox: conversations with an unread @ of the user, tapped into at that message. */
@Composable
internal fun MentionInboxList(account: AccountSession, rows: List<ListEntry>, openChatAt: (Long, Long) -> Unit) {
    // Collects its own rows, starting from an empty list, so the empty state shows until data
    // arrives.
    val all by remember(account) { conversationRowsFlow(account) }.collectAsStateWithLifecycle(emptyList())
    val mentioned = all.filter { it.conv.hasMention }
    if (mentioned.isEmpty()) {
        im.app.ui.components.EmptyState(R.drawable.ic_forum, "没有@我的消息")
        return
    }
    androidx.compose.foundation.lazy.LazyColumn(Modifier.fillMaxSize()) {
        items(mentioned, key = { it.conv.cid }) { row ->
            val entry = rows.firstOrNull { it.key == "c" + row.conv.cid }
            Box(Modifier.clickable { openChatAt(row.conv.cid, row.conv.mentionSeq) }) {
                if (entry != null) (entry.content as @Composable () -> Unit)()
            }
            RowDivider()
        }
    }
}

/** The bar shown while the account is also signed in on a computer. */
@Composable
internal fun PcLoginBar(text: String, onClick: () -> Unit) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().background(c.surfaceSoft).clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(R.drawable.ic_computer, c.text3, 18.dp)
        Text(text, Modifier.weight(1f).padding(start = 8.dp), color = c.text2, style = ImType.caption)
        ImIcon(R.drawable.ic_chevron_right, c.text5, 16.dp)
    }
}

@Composable
internal fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = LocalImColors.current
    Text(
        label,
        Modifier.clip(RoundedCornerShape(14.dp))
            .background(if (selected) c.ink else c.fillQuiet)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (selected) c.onInk else c.text2,
        style = ImType.chip,
    )
}

/**
 * Wraps the row composable as a ComposableLambda keyed by the cid's hash, so it can be stored in a
 * ListEntry and drawn later.
 */
private fun rowContent(
    row: ConversationRow,
    account: AccountSession,
    time: TimeFormatter,
    onOpen: () -> Unit,
    onAction: () -> Unit,
): ComposableLambda {
    val content: @Composable () -> Unit = { ConversationRowItem(row, account, time, onOpen, onAction) }
    return composableLambdaInstance(row.conv.cid.hashCode(), true, content)
}

/** One row: avatar, title, last message line, time, unread badge and mute mark. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationRowItem(
    row: ConversationRow,
    account: AccountSession,
    time: TimeFormatter,
    onOpen: () -> Unit,
    onAction: () -> Unit,
) {
    val c = LocalImColors.current
    val conv = row.conv
    Row(
        Modifier.fillMaxWidth()
            .background(if (conv.isTop) c.surfaceSoft else c.surface)
            .combinedClickable(onLongClick = onAction, onClick = onOpen)
            .heightIn(min = 68.dp)
            .padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The file helper is checked first, then groups; everything else gets a person avatar
        // labelled with the row title.
        when {
            row.fileHelper -> FileHelperAvatar(PERSON_AVATAR)
            row.group != null -> GroupAvatar(row.group, PERSON_AVATAR)
            else -> Avatar(row.title, conv.peerId, PERSON_AVATAR)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.title,
                    Modifier.weight(1f),
                    color = c.text,
                    style = if (conv.unread > 0L) ImType.rowTitleUnread else ImType.rowTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The time is hidden for a conversation with no message yet.
                if (conv.lastMsgTs > 0L) {
                    Text(time.separator(conv.lastMsgTs, System.currentTimeMillis()), color = c.text4, style = ImType.meta)
                }
            }
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // An unread mention is prefixed to the summary line.
                val mention = if (conv.hasMention) "[有人@我] " else ""
                Text(
                    mention + row.summary,
                    Modifier.weight(1f),
                    color = c.text3,
                    style = ImType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (conv.isMuted) ImIcon(R.drawable.ic_notifications, c.text5, 14.dp, Modifier.padding(start = 4.dp))
                val unread = conv.unread
                if (unread > 0L || conv.markedUnread) {
                    Spacer(Modifier.width(6.dp))
                    // Counts above 99 show as 99+; for example, 150 gives "99+" and 7 gives "7". A
                    // conversation only marked unread gets an empty count. A muted conversation
                    // passes its muted flag to the badge.
                    UnreadBadge(if (unread > 99L) Badge.Count("99+") else Badge.Count(if (unread > 0L) unread.toString() else ""), conv.isMuted)
                }
            }
        }
    }
}
