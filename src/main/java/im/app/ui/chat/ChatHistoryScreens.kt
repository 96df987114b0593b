/*
 * Finding chat history in one conversation: the search page with its category entries, and the
 * pages by date, media, files, links, locations and sender. Results come from the local database
 * and the server through HistoryResults; a result opens the chat at that message.
 */
package im.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.components.ActionSheet
import im.app.ui.components.InlineEmpty
import im.app.ui.components.MenuRow
import im.app.ui.components.NetImage
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SectionGap
import im.app.ui.components.SheetAction
import im.app.ui.components.Spinner
import im.app.ui.location.LocationViewOverlay
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ConvType
import im.core.model.Message
import im.app.media.AttachmentImage
import im.core.presentation.ChatHistory
import im.core.presentation.HistoryCalendar
import im.core.presentation.HistoryCategory
import im.core.presentation.MediaCell
import im.core.presentation.NameResolver
import im.core.presentation.Place
import im.core.presentation.SummaryFormatter
import im.core.protocol.FileContent
import im.core.protocol.LocationContent
import im.core.protocol.ProtocolJson
import im.core.protocol.TextContent
import im.data.network.MessageSearchApi
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Search in one conversation. With an empty query it lists the category pages ([openKind] gets
 * the route kind) and, in groups, the members to search by ([openSender]); with a query it lists
 * the matching text messages, and a tap hands the seq to [openAt].
 */
@Composable
fun FindHistoryScreen(
    app: ImApplication,
    session: AccountSession,
    cid: Long,
    initialQuery: String,
    onBack: () -> Unit,
    openKind: (String) -> Unit,
    openSender: (Long) -> Unit,
    openAt: (Long) -> Unit,
) {
    val colors = LocalImColors.current
    // The raw field text is kept apart from effective, the normalized query that actually drives
    // the search, so typing alone does not rebuild the results.
    val text = remember { mutableStateOf(initialQuery) }
    // effective starts from the normalized initial query, so a page opened with a query shows its
    // results without waiting on the debounce.
    val effective = remember { mutableStateOf(ChatHistory.normalizeQuery(initialQuery)) }
    // The conversation is null until the database emits, and while it is null neither the group
    // entry nor the one-to-one sender entry is shown.
    val conv by remember(session, cid) { session.db.conversations.observe(cid) }.collectAsStateWithLifecycle(null)
    val api = remember(session) { MessageSearchApi(session.graph.http) }
    // Keyed on the raw text: each keystroke cancels the running debounceFindQuery and starts a new
    // one, so only the call for the latest text keeps running.
    LaunchedEffect(text.value) { debounceFindQuery(text, effective) }
    // A new HistoryResults is built whenever the effective query changes; an empty query gives
    // null, which switches the page back to the category menu. The query has no category, the text
    // and sender 0.
    val results = remember(effective.value) {
        effective.value.takeIf { it.isNotEmpty() }?.let { HistoryResults(session, api, cid, HistoryQuery(null, it, 0L)) }
    }
    // Keyed on the results instance, so building new results for a new query cancels the load
    // still running for the old ones.
    LaunchedEffect(results) { loadHistoryResults(results) }
    // The resolver reads session.users at call time rather than observing it, and gives an empty
    // name for an unknown id.
    val resolver = remember(session) { NameResolver { id -> session.users.value[id]?.name.orEmpty() } }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("查找聊天记录", onBack)
        SearchField(text.value, { text.value = it }, "搜索", Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        // Null results means the effective query is empty.
        if (results == null) {
            Column(Modifier.fillMaxWidth()) {
                // These route kinds must match the strings that ChatHistoryPageContent switches
                // on: the literals "date" and "members", and each category's param.
                MenuRow(R.drawable.ic_calendar_month, "日期", divider = true, onClick = { openKind("date") })
                MenuRow(R.drawable.ic_image, "图片与视频", divider = true, onClick = { openKind(HistoryCategory.MEDIA.param) })
                MenuRow(R.drawable.ic_folder, "文件", divider = true, onClick = { openKind(HistoryCategory.FILE.param) })
                MenuRow(R.drawable.ic_share, "链接", divider = true, onClick = { openKind(HistoryCategory.LINK.param) })
                MenuRow(R.drawable.ic_location_on, "位置", onClick = { openKind(HistoryCategory.LOCATION.param) })
                // Copied to a local because conv is a delegated property and cannot be smart-cast.
                val c = conv
                if (c != null && c.type == ConvType.GROUP) {
                    SectionGap()
                    MenuRow(R.drawable.ic_groups, "群成员", onClick = { openKind("members") })
                } else if (c != null && c.peerId > 0L && c.peerId != session.userId) {
                    SectionGap()
                    MenuRow(R.drawable.ic_person, "对方发的消息", onClick = { openSender(c.peerId) })
                }
            }
        } else {
            // Created inside this branch, so the scroll position starts fresh each time results
            // come back after the query was cleared.
            val listState = rememberLazyListState()
            // Restarted for each new results instance, so scrolling near the end asks only the
            // current results for more.
            LaunchedEffect(listState, results) { collectLoadMoreList(listState, results) }
            // The current time is taken once at first composition, so relative date texts stay
            // fixed while the list recomposes.
            val now = remember { System.currentTimeMillis() }
            LazyColumn(Modifier.fillMaxSize(), listState) {
                val items = results.items
                // Items are keyed by msgSeq; the lazy list requires unique keys, so a results list
                // must not hold the same seq twice.
                items(items.size, { items[it].msgSeq }) { index ->
                    val m = items[index]
                    // The row gets each message's own sender name and id, and a tap hands that
                    // message's seq to openAt.
                    HistorySenderItem(items, index, { openAt(it.msgSeq) }, resolver.name(m.senderId), m.senderId, now, ZoneId.systemDefault(), colors, session, resolver)
                }
                // The footer's string key cannot collide with the Long message keys.
                item("footer") { ResultsFooter(results) }
            }
        }
    }
}

/** The members of a group; picking one opens the messages they sent. */
@Composable
fun HistoryMembersScreen(session: AccountSession, cid: Long, onBack: () -> Unit, openSender: (Long) -> Unit) {
    val colors = LocalImColors.current
    val conv by remember(session, cid) { session.db.conversations.observe(cid) }.collectAsStateWithLifecycle(null)
    // Until the conversation loads, gid is 0; the member flow and the load below are keyed on gid,
    // so both restart once the real group id is known.
    val gid = conv?.groupId ?: 0L
    val members by remember(session, gid) { session.db.groups.observeMembers(gid) }.collectAsStateWithLifecycle(emptyList())
    val users by session.users.collectAsStateWithLifecycle()
    // Passed to loadHistoryMembers; it is read only together with an empty member list.
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(gid) { loadHistoryMembers(gid, failed, session) }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("群成员", onBack)
        // The failure text shows only when no members are stored, so cached members hide a failed
        // refresh.
        if (members.isEmpty() && failed.value) InlineEmpty("群成员加载失败")
        LazyColumn(Modifier.fillMaxSize()) {
            // Keyed by user id, so each member must appear once.
            items(members.size, { members[it].userId }) { index ->
                val member = members[index]
                // The member's group nickname is preferred; when it is blank, the user's name is
                // used, and an unknown user gives an empty row title.
                val name = member.nickname.ifBlank { users[member.userId]?.name.orEmpty() }
                MenuRow(null, name, divider = true, onClick = { openSender(member.userId) })
            }
        }
    }
}

/** Days of each month that have messages; a tap hands that day's first seq to [onSelect]. */
@Composable
fun HistoryDateScreen(app: ImApplication, session: AccountSession, cid: Long, onBack: () -> Unit, onSelect: (Any) -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val api = remember(session) { MessageSearchApi(session.graph.http) }
    // Maps each day to a seq from the local database, as filled by loadFirstSeqByDay.
    val local = remember { mutableStateOf<Map<LocalDate, Long>>(emptyMap()) }
    // Per-month day maps filled through requestMonth from the server; a month found here takes
    // precedence over the local map for its days.
    val cache = remember { mutableStateMapOf<YearMonth, Map<LocalDate, Long>>() }
    // A plain set, not Compose state: it survives recomposition, but changes to it never trigger
    // one. It is handed to requestMonth together with the cache.
    val requested = remember { HashSet<YearMonth>() }
    // Set outside this screen's code, through requestMonth; when it is earlier than any local day
    // it extends the calendar further back.
    val earliest = remember { mutableStateOf<LocalDate?>(null) }
    LaunchedEffect(cid) { loadFirstSeqByDay(session, cid, local) }
    // Today is fixed at first composition, in the calendar's own zone rather than the system zone.
    val today = remember { LocalDate.now(HistoryCalendar.ZONE) }
    // The calendar starts at the earlier of earliest and the first local day; with neither known
    // it starts today and shows only the current month.
    val first = listOfNotNull(earliest.value, local.value.keys.minOrNull()).minOrNull() ?: today
    val months = remember(first, today) {
        // Walks back from the current month and stops before the month of first, so both ends are
        // included and the newest month comes first. A first day two months back gives three
        // months.
        generateSequence(YearMonth.from(today)) { it.minusMonths(1) }.takeWhile { !it.isBefore(YearMonth.from(first)) }.toList()
    }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("按日期查找", onBack)
        // Seven fixed columns, one per weekday.
        LazyVerticalGrid(GridCells.Fixed(7), Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
            months.forEach { ym ->
                item("m-$ym", { GridItemSpan(maxLineSpan) }) {
                    // The request sits inside the header item, so a month is fetched only when its
                    // header is composed, that is, when it scrolls near the viewport.
                    LaunchedEffect(ym) { requestMonth(scope, requested, ym, api, cid, cache, earliest) }
                    MonthHeader(ChatHistory.monthTitle(ym))
                }
                // One cell per week label, with keys made unique per month by the ym prefix.
                HistoryCalendar.WEEK_HEADER.forEachIndexed { i, label ->
                    item("w-$ym-$i") { Text(label, color = colors.text4, style = ImType.meta, textAlign = TextAlign.Center) }
                }
                // dayOfWeek runs from Monday as 1 to Sunday as 7, so the modulo makes Sunday 0 and
                // lays the weeks out from Sunday. A month starting on a Wednesday gets three blank
                // cells.
                val lead = ym.atDay(1).dayOfWeek.value % 7
                // Square blank cells keep the row height the same as the day cells.
                repeat(lead) { i -> item("b-$ym-$i") { Box(Modifier.aspectRatio(1f)) } }
                (1..ym.lengthOfMonth()).forEach { d ->
                    val day = ym.atDay(d)
                    // The server month's entry for the day wins; the local map fills in days it
                    // lacks.
                    val seq = cache[ym]?.get(day) ?: local.value[day]
                    // Epoch-day keys are unique across all months and cannot collide with the
                    // string keys of headers and blanks.
                    item(day.toEpochDay()) {
                        // A day is tappable only when it has a seq; onSelect receives that Long as
                        // Any.
                        Box(
                            Modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp))
                                .clickable(enabled = seq != null) { seq?.let(onSelect) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Days without messages are drawn in the faintest text color.
                            Text("$d", color = if (seq != null) colors.text else colors.text5, style = ImType.caption)
                        }
                    }
                }
            }
        }
    }
}

/** A month title over a calendar or media grid. */
@Composable
fun MonthHeader(title: String) {
    Text(title, Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp), color = LocalImColors.current.text2, style = ImType.label)
}

/**
 * Images and videos of the conversation by month. A tap opens the viewer; a long press offers
 * forwarding and showing the message in the chat.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HistoryMediaScreen(
    app: ImApplication,
    session: AccountSession,
    cid: Long,
    onBack: () -> Unit,
    onOpen: (Message) -> Unit,
    onForward: (Message) -> Unit,
    onLocate: (Any) -> Unit,
    onOpenFile: (Message) -> Unit,
) {
    val colors = LocalImColors.current
    val api = remember(session) { MessageSearchApi(session.graph.http) }
    // One result set per conversation: the media category, no text and sender 0.
    val results = remember(cid) { HistoryResults(session, api, cid, HistoryQuery(HistoryCategory.MEDIA, "", 0L)) }
    val grid = rememberLazyGridState()
    // The long-pressed message; while it is non-null, the action sheet below is shown.
    val acting = remember { mutableStateOf<Message?>(null) }
    LaunchedEffect(results) { loadHistoryResults(results) }
    LaunchedEffect(grid, results) { collectLoadMoreGrid(grid, results) }
    // Recomputed when results.items changes. mapNotNull drops messages that mediaKind does not
    // classify, and groupBy keeps the order in which months first appear, so sections follow the
    // result order.
    val groups = remember(results.items) {
        results.items.mapNotNull { ChatHistory.mediaKind(it) }
            .groupBy { cell -> YearMonth.from(Instant.ofEpochMilli(cell.message.ts).atZone(HistoryCalendar.ZONE)) }
            .map { (ym, cells) -> ChatHistory.monthTitle(ym) to cells }
    }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("图片与视频", onBack)
        LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxSize(), grid) {
            groups.forEach { (title, cells) ->
                item("h-$title", { GridItemSpan(maxLineSpan) }) { MonthHeader(title) }
                cells.forEach { cell ->
                    item(cell.message.msgSeq) {
                        // A null thumbnail URL becomes empty, and such a cell is left as a plain
                        // filled square.
                        val thumb = when (cell) {
                            is MediaCell.Image -> cell.thumbUrl.orEmpty()
                            is MediaCell.Video -> cell.thumbUrl.orEmpty()
                        }
                        Box(
                            Modifier.aspectRatio(1f).padding(1.dp).background(colors.fillQuiet)
                                .combinedClickable(onClick = { onOpen(cell.message) }, onLongClick = { acting.value = cell.message }),
                        ) {
                            if (thumb.isNotEmpty()) NetImage(AttachmentImage(thumb), "图片", Modifier.fillMaxSize())
                        }
                    }
                }
            }
            // The footer spans the full row so it does not sit in one of the four columns.
            item("footer", { GridItemSpan(maxLineSpan) }) { ResultsFooter(results) }
        }
    }
    // The sheet's dismissal clears acting; locating passes the message's seq as Any to onLocate.
    acting.value?.let { m ->
        ActionSheet(
            { acting.value = null },
            listOf(
                SheetAction("转发") { onForward(m) },
                SheetAction("定位到聊天位置") { onLocate(m.msgSeq) },
            ),
        )
    }
}

/**
 * Files, links or locations of the conversation. A tap opens the file, the first link or the
 * place; a long press shows the message in the chat.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HistoryListScreen(
    app: ImApplication,
    session: AccountSession,
    cid: Long,
    category: HistoryCategory,
    onBack: () -> Unit,
    openFile: (Message) -> Unit,
    openWeb: (String) -> Unit,
    onLocate: (Any) -> Unit,
) {
    val colors = LocalImColors.current
    val api = remember(session) { MessageSearchApi(session.graph.http) }
    // Both the raw and the effective text start empty, so the unfiltered category list loads at
    // once.
    val text = remember { mutableStateOf("") }
    val effective = remember { mutableStateOf("") }
    LaunchedEffect(text.value) { debounceFindQuery(text, effective) }
    // Unlike the search page, results are built even for an empty query, since the category alone
    // narrows them.
    val results = remember(effective.value) { HistoryResults(session, api, cid, HistoryQuery(category, effective.value, 0L)) }
    val listState = rememberLazyListState()
    LaunchedEffect(results) { loadHistoryResults(results) }
    LaunchedEffect(listState, results) { collectLoadMoreList(listState, results) }
    val now = remember { System.currentTimeMillis() }
    // Holds whatever the tap handler shows; only a Place value opens the location overlay.
    val viewing = remember { mutableStateOf<Any?>(null) }
    // The when covers every HistoryCategory without an else, so a new category needs a title here.
    val title = when (category) {
        HistoryCategory.MEDIA -> "图片与视频"
        HistoryCategory.FILE -> "文件"
        HistoryCategory.LINK -> "链接"
        HistoryCategory.LOCATION -> "位置"
    }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar(title, onBack)
        SearchField(text.value, { text.value = it }, "搜索", Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        LazyColumn(Modifier.fillMaxSize(), listState) {
            val items = results.items
            items(items.size, { items[it].msgSeq }) { index ->
                val m = items[index]
                val date = ChatHistory.dateText(m.ts, now, ZoneId.systemDefault())
                Box(
                    Modifier.fillMaxWidth().combinedClickable(
                        onClick = HistoryListScreenCallback(category, { openFile(it as Message) }, m, openWeb, this, {}, viewing),
                        onLongClick = { onLocate(m.msgSeq) },
                    ),
                ) {
                    // Media messages, if any reach this list, are drawn as file rows.
                    when (category) {
                        HistoryCategory.LINK -> LinkRow(m, date)
                        HistoryCategory.LOCATION -> LocationRow(m, date)
                        else -> FileRow(m, date)
                    }
                }
            }
            item("footer") { ResultsFooter(results) }
        }
    }
    (viewing.value as? Place)?.let { LocationViewOverlay(it) { viewing.value = null } }
}

/** The messages one member sent; a tap hands the seq to [onSelect]. */
@Composable
fun HistorySenderScreen(app: ImApplication, session: AccountSession, cid: Long, senderId: Long, onBack: () -> Unit, onSelect: (Any) -> Unit) {
    val colors = LocalImColors.current
    val api = remember(session) { MessageSearchApi(session.graph.http) }
    // A result set keyed on conversation and sender, with no category and no text, so every
    // message from that sender is listed.
    val results = remember(cid, senderId) { HistoryResults(session, api, cid, HistoryQuery(null, "", senderId)) }
    val listState = rememberLazyListState()
    val resolver = remember(session) { NameResolver { id -> session.users.value[id]?.name.orEmpty() } }
    LaunchedEffect(results) { loadHistoryResults(results) }
    LaunchedEffect(listState, results) { collectLoadMoreList(listState, results) }
    val now = remember { System.currentTimeMillis() }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        // The app bar title is the sender's name, empty when the user is unknown.
        SecondaryAppBar(resolver.name(senderId), onBack)
        LazyColumn(Modifier.fillMaxSize(), listState) {
            val items = results.items
            items(items.size, { items[it].msgSeq }) { index ->
                HistorySenderItem(items, index, { onSelect(it.msgSeq) }, resolver.name(senderId), senderId, now, ZoneId.systemDefault(), colors, session, resolver)
            }
            item("footer") { ResultsFooter(results) }
        }
    }
}

/** The row after the results: loading, a retry after a failure, or the end of the results. */
@Composable
internal fun ResultsFooter(results: HistoryResults) {
    val colors = LocalImColors.current
    // Retries run in this footer's scope, so they are cancelled if the footer leaves the
    // composition.
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp), contentAlignment = Alignment.Center) {
        // Read into a local so it smart-casts to a non-null String in the branch below.
        val failed = results.failed
        // The order sets precedence: loading hides a failure, a failure hides the offline notice,
        // and done is checked last. When none match, the box stays empty at its minimum height.
        when {
            results.loading -> Spinner()
            // The failure message itself is the tappable retry text.
            failed != null -> Text(failed, Modifier.clickable { scope.launch { resultsFooterLoadMoreFirst(results) } }, color = colors.link, style = ImType.note)
            results.offline -> Text("网络不可用，点击重试", Modifier.clickable { scope.launch { resultsFooterLoadMoreSecond(results) } }, color = colors.link, style = ImType.note)
            // An empty result that is done reads "nothing found" rather than "no more".
            results.done && results.items.isEmpty() -> Text("没有找到相关记录", color = colors.text4, style = ImType.note)
            results.done -> Text("没有更多了", color = colors.text4, style = ImType.note)
        }
    }
}

/** One file of the history list: name, size and date. */
@Composable
fun FileRow(message: Message, text: String) {
    val colors = LocalImColors.current
    val file = remember(message.content) {
        // Content that fails to parse falls back to an empty FileContent, so the row still
        // renders; the parse reruns only when the content changes.
        runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull() ?: FileContent()
    }
    // A missing name shows the generic label; the subtitle is the date, two spaces, then the
    // formatted size.
    HistoryRow(file.name.ifEmpty { "文件" }, "$text  ${im.core.presentation.CardUi.format(file.size)}")
}

/** One link message of the history list: its text and date. */
@Composable
fun LinkRow(message: Message, text: String) {
    val body = remember(message.content) {
        // A parse failure leaves an empty title.
        runCatching { TextContent.parse(ProtocolJson.parseToJsonElement(message.content)).text }.getOrDefault("")
    }
    HistoryRow(body, text)
}

/** One location of the history list: name, address and date. */
@Composable
fun LocationRow(message: Message, text: String) {
    val loc = remember(message.content) {
        runCatching { LocationContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull() ?: LocationContent()
    }
    // The title falls back to the address when there is no name. Empty parts are dropped from the
    // subtitle, so with no address it shows only the date.
    HistoryRow(loc.name.ifEmpty { loc.address }, listOf(loc.address, text).filter { it.isNotEmpty() }.joinToString("  "))
}

/**
 * Shared row layout: a title of up to two lines over a one-line subtitle, then a divider.
 */
@Composable
private fun HistoryRow(title: String, subtitle: String) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 12.dp)) {
            Text(title, color = colors.text, style = ImType.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(subtitle, Modifier.padding(top = 2.dp), color = colors.text4, style = ImType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        RowDivider()
    }
}

/**
 * The history page for one route kind: "date", "members", "media", or a file, link or location
 * category. Forwarding from the media page happens here.
 */
@Composable
fun ChatHistoryPageContent(
    app: ImApplication,
    session: AccountSession,
    cid: Long,
    kind: String,
    onBack: () -> Unit,
    openAt: (Long) -> Unit,
    openSender: (Long) -> Unit,
    openImage: (Long) -> Unit,
    openWeb: (String) -> Unit,
) {
    val forwarding = remember { mutableStateOf<Message?>(null) }
    // The preview handler may be absent; openFile then does nothing.
    val filePreview = im.app.ui.media.LocalFilePreview.current
    val openFile: (Message) -> Unit = { m ->
        filePreview?.invoke(im.app.ui.media.FilePreviewArgs(m.cid, m.msgSeq, m.senderId, m.displayTime, m.content, m.localPath))
    }
    // Every caller must pass a Long seq: the cast throws for any other type.
    val locate: (Any) -> Unit = { seq -> openAt(seq as Long) }
    // The kind strings here must match those sent by FindHistoryScreen's menu.
    when (kind) {
        "date" -> HistoryDateScreen(app, session, cid, onBack, locate)
        "members" -> HistoryMembersScreen(session, cid, onBack, openSender)
        // A tap opens the image by its local id, and forwarding only stores the message so the
        // flow below can show.
        HistoryCategory.MEDIA.param -> HistoryMediaScreen(
            app, session, cid, onBack, { m -> openImage(m.localId) }, { m -> forwarding.value = m }, locate, openFile,
        )
        else -> HistoryListScreen(
            app, session, cid, HistoryCategory.entries.firstOrNull { it.param == kind } ?: HistoryCategory.FILE, onBack,
            openFile, openWeb, locate,
        )
    }
    // The forward flow stays until its finish callback clears forwarding.
    forwarding.value?.let { m -> ForwardFlow(session, m) { forwarding.value = null } }
}
