/*
 * Storage pages: the storage overview (cache, chat records, sub-app data and chat files, with the
 * two clearable parts), the chat files by conversation with multi-select clearing, one
 * conversation's files, and the downloads list grouped by day. Sizes come from StorageSpace and
 * its chat-file scanner; every clear ends by rescanning.
 */
package im.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.media.StorageSpace
import im.app.ui.components.AskDialog
import im.app.ui.components.BusyMask
import im.app.ui.components.CheckCircle
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.LoadingState
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Section
import im.app.ui.components.sectionPageColor
import im.app.ui.components.stretchOverscroll
import im.app.ui.media.FilePreviewArgs
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.media.ChatFileKind
import im.app.media.ChatFilesScan
import im.core.model.ConvType
import im.core.presentation.CardUi
import im.core.presentation.DownloadGroup
import im.core.presentation.DownloadRecord
import im.core.presentation.Downloads
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Keyed only on session, so one StorageSpace is built per account session and reused across
 * recompositions; the context is read from the composition at first build, and a later change of
 * context or app alone does not rebuild it.
 */
@Composable
private fun rememberStorageSpace(app: ImApplication, session: AccountSession): StorageSpace {
    val context = LocalContext.current
    return remember(session) { StorageSpace(context, session, app.graph.media, app.graph.updater) }
}

/** 存储空间：各部分占用，清理缓存、清理小程序数据，聊天文件入口。 */
@Composable
fun StorageScreen(app: ImApplication, session: AccountSession, onBack: () -> Unit, openChatFiles: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val space = rememberStorageSpace(app, session)
    // Each of the four sizes stays null until loadStorageSizes fills it; the size lambda below
    // turns null into the "计算中…" placeholder, and the clear buttons stay disabled while their size
    // is null.
    val cache = remember { mutableStateOf<Long?>(null) }
    val records = remember { mutableStateOf<Long?>(null) }
    val subApps = remember { mutableStateOf<Long?>(null) }
    val chat = remember { mutableStateOf<Long?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A counter used only as the load effect's key; it is handed to clearStorageRun, and any
    // change to its value relaunches the effect below and rescans all four sizes.
    val round = remember { mutableStateOf(0) }
    // Holds the title of the pending confirmation; while it is non-null the dialog is shown, and
    // the same string is passed to clearStorageRun to say which part to clear.
    val clearing = remember { mutableStateOf<String?>(null) }
    // Runs once on first composition with round at 0, then again each time round changes, so every
    // clear ends with fresh sizes.
    LaunchedEffect(round.value) { loadStorageSizes(space, cache, records, subApps, chat) }
    val size = { v: Long? -> v?.let { CardUi.format(it) } ?: "计算中…" }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("存储空间", onBack)
        Column(Modifier.fillMaxSize().stretchOverscroll().verticalScroll(rememberScrollState())) {
            Section(first = true) {
                // Only the chat-file row opens another page; the chat-record row passes a null
                // action and just shows its size.
                MenuRow(R.drawable.ic_folder, "聊天文件", size(chat.value), true, false, openChatFiles)
                MenuRow(R.drawable.ic_history, "聊天记录", size(records.value), false, false, null)
            }
            Section {
                Row(Modifier.fillMaxWidth().background(colors.surface).heightIn(min = ROW_HEIGHT).padding(horizontal = PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("缓存", color = colors.text, style = ImType.panel)
                        Text(size(cache.value), color = colors.text3, style = ImType.caption)
                    }
                    // Enabled only after the cache size is known and while no clear is running, so
                    // a clear cannot start before the first scan or overlap another clear.
                    SmallOutlineButton("清理", cache.value != null && !busy.value) { clearing.value = "清理缓存" }
                }
                RowDivider()
                Row(Modifier.fillMaxWidth().background(colors.surface).heightIn(min = ROW_HEIGHT).padding(horizontal = PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("小程序数据", color = colors.text, style = ImType.panel)
                        Text(size(subApps.value), color = colors.text3, style = ImType.caption)
                    }
                    // Same rule as the cache button, applied to the sub-app data size.
                    SmallOutlineButton("清理", subApps.value != null && !busy.value) { clearing.value = "清理小程序数据" }
                }
            }
            Text(
                "清理缓存不会删除聊天记录；清理小程序数据后需要重新登录各个小程序。",
                Modifier.padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
                color = colors.text4,
                style = ImType.caption,
            )
        }
    }
    // The dialog's title is the captured string, so confirming still knows what to clear after
    // clearing.value is reset.
    clearing.value?.let { what ->
        AskDialog(what, null, "清理", {
            // Resetting clearing first closes the dialog, and setting busy before the launch shows
            // the mask and disables both buttons before the coroutine starts.
            clearing.value = null
            busy.value = true
            scope.launch { clearStorageRun(what, space, busy, cache, subApps, round) }
        }, { clearing.value = null })
    }
    // Composed after the page and the dialog, so the mask draws on top of both while a clear runs.
    if (busy.value) BusyMask("正在清理…")
}

/** 聊天文件：按会话列出占用，可多选清理；点一个会话看它的文件。 */
@Composable
fun ChatFilesScreen(app: ImApplication, session: AccountSession, onBack: () -> Unit, openConversation: (Long) -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val space = rememberStorageSpace(app, session)
    // Null until the first scan finishes; while null the page shows LoadingState instead of the
    // list.
    val scan = remember { mutableStateOf<ChatFilesScan?>(null) }
    val selecting = remember { mutableStateOf(false) }
    // Conversation ids picked for clearing; -1 stands for files that belong to no conversation,
    // matching the extra entry built below.
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val round = remember { mutableStateOf(0) }
    // Same reload pattern as the overview: clearChatFilesAction receives round, and a new value
    // rescans.
    LaunchedEffect(round.value) { loadChatFiles(space, scan) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("聊天文件", onBack, actions = { ChatFilesSelectButton(selecting, selected) })
        val s = scan.value
        when {
            s == null -> LoadingState("正在计算…")
            // A scan with a total of zero shows the empty state even if it has groups.
            s.total == 0L -> EmptyState(R.drawable.ic_folder_open, "没有聊天文件")
            else -> {
                // Pairs each group's cid with its total, adds the -1 group when the scan has one,
                // drops zero totals and sorts by size, largest first; for example totals 5, 0 and
                // 12 plus a -1 group of 3 give the order 12, 5, 3.
                val entries = (s.groups.map { it.cid to it.total } + listOfNotNull(s.group(-1L)?.let { -1L to it.total }))
                    .filter { it.second > 0 }.sortedByDescending { it.second }
                LazyColumn(Modifier.weight(1f).fillMaxWidth().background(colors.surface)) {
                    // Rows are keyed by cid, so selection marks and scroll position follow the
                    // conversation when the order changes after a rescan.
                    items(entries, key = { it.first }) { entry ->
                        ChatFilesItem(entry, session, selecting, selected, openConversation)
                    }
                }
                // The clear button appears only in selection mode; its label shows how many
                // conversations are picked, and it is disabled with none picked or while busy.
                if (selecting.value) {
                    PrimaryButton(
                        "清理（${selected.value.size}）",
                        { confirm.value = true },
                        Modifier.fillMaxWidth().padding(PAGE_GUTTER),
                        enabled = selected.value.isNotEmpty() && !busy.value,
                    )
                }
            }
        }
    }
    if (confirm.value) {
        AskDialog("清理聊天文件", "清理后，这些会话里的图片、视频和文件需要重新下载。", "清理", {
            confirm.value = false
            busy.value = true
            // Targets are taken from the scan at confirm time: each selected cid maps to the keys
            // of its group's files, and a cid with no group in the scan maps to an empty set.
            val targets = selected.value.associateWith { cid -> scan.value?.group(cid)?.files?.keys.orEmpty() }
            // The routine gets the selection states and round along with busy, so it can reset
            // them when it ends.
            scope.launch { clearChatFilesAction(app, space, targets, busy, selecting, selected, scan, round) }
        }, { confirm.value = false }, danger = true)
    }
    if (busy.value) BusyMask("正在清理…")
}

/** 一个会话的聊天文件：按来源列出占用，勾选后清理。 */
@Composable
fun ConversationFilesScreen(app: ImApplication, session: AccountSession, cid: Long, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val space = rememberStorageSpace(app, session)
    val scan = remember { mutableStateOf<ChatFilesScan?>(null) }
    // Which file kinds of this conversation are ticked; starts empty, so the clear button starts
    // disabled.
    val checked = remember { mutableStateOf<Set<ChatFileKind>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on Unit, so the scan runs once per entry to the page; there is no round counter here,
    // and the clear routine is handed onBack and busy instead.
    LaunchedEffect(Unit) { scanConversationFiles(space, scan) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar(conversationTitle(session, cid), onBack)
        val s = scan.value
        // Null both while loading and when the scan has no group for this cid; the two cases are
        // told apart by checking s first.
        val group = s?.group(cid)
        when {
            s == null -> LoadingState("正在计算…")
            group == null -> EmptyState(R.drawable.ic_folder_open, "没有聊天文件")
            else -> {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    Section(first = true) {
                        // One row per file kind, largest first; tapping a row adds the kind to
                        // checked or removes it if already there.
                        group.bytes.entries.sortedByDescending { it.value }.forEach { (key, bytes) ->
                            Row(
                                Modifier.fillMaxWidth().background(colors.surface).heightIn(min = ROW_HEIGHT)
                                    .clickable { checked.value = if (key in checked.value) checked.value - key else checked.value + key }
                                    .padding(horizontal = PAGE_GUTTER),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CheckCircle(key in checked.value)
                                Text(key.label, Modifier.weight(1f).padding(start = 12.dp), color = colors.text, style = ImType.panel, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(CardUi.format(bytes), color = colors.text3, style = ImType.caption)
                            }
                        }
                    }
                }
                PrimaryButton(
                    "清理",
                    {
                        busy.value = true
                        // checked.value is read at click time, so the kinds ticked at that moment
                        // are what gets cleared.
                        scope.launch { clearConversationFiles(app, space, cid, checked.value, onBack, busy) }
                    },
                    Modifier.fillMaxWidth().padding(PAGE_GUTTER),
                    enabled = checked.value.isNotEmpty() && !busy.value,
                )
            }
        }
    }
    if (busy.value) BusyMask("正在清理…")
}

/** 会话的名字：单聊用对方名字，群聊用群名；-1 是找不到会话的文件。 */
@Composable
private fun conversationTitle(account: AccountSession, cid: Long): String {
    // Collecting users means a change in the user list reruns the producer below and refreshes a
    // one-to-one chat's title.
    val users by account.users.collectAsState()
    // Starts as an empty string, so the title is blank until the producer finishes; it restarts
    // when cid or users change.
    val title by produceState("", cid, users) {
        // The -1 id never reaches the database lookup and gets the fixed label for files without a
        // conversation.
        if (cid == -1L) {
            value = "其他文件"
            return@produceState
        }
        // The lookups run inside the producer's coroutine, not during composition.
        val conv = account.db.conversations.get(cid)
        // A missing conversation gives an empty title; a group uses its group name and any other
        // type uses the peer's name from users, each falling back to an empty string when not
        // found.
        value = when {
            conv == null -> ""
            conv.type == ConvType.GROUP -> account.db.groups.get(conv.groupId)?.name.orEmpty()
            else -> users[conv.peerId]?.name.orEmpty()
        }
    }
    return title
}

/** 聊天文件里的一行：会话名和占用；选择时前面有勾。 */
@Composable
internal fun ChatFilesRow(account: AccountSession, cid: Long, bytes: Long, selecting: Boolean, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In selection mode the row shows a check circle and gap in front, and otherwise a
            // chevron at the end, never both.
            if (selecting) {
                CheckCircle(selected)
                Spacer(Modifier.width(12.dp))
            }
            Text(conversationTitle(account, cid), Modifier.weight(1f), color = colors.text, style = ImType.panel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(CardUi.format(bytes), color = colors.text3, style = ImType.caption)
            if (!selecting) ImIcon(R.drawable.ic_chevron_right, colors.text5, 18.dp)
        }
        RowDivider()
    }
}

/** 行尾的小描边按钮。 */
@Composable
internal fun SmallOutlineButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    // Clipping before the border and click handler keeps the ripple inside the rounded shape, and
    // padding after clickable makes the padded area part of the touch target; when disabled,
    // clicks are ignored and the text turns to text4.
    Text(
        label,
        Modifier.clip(RoundedCornerShape(ImRadius.small)).border(1.dp, colors.borderStrong, RoundedCornerShape(ImRadius.small))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (enabled) colors.text else colors.text4,
        style = ImType.buttonSmall,
    )
}

/** 下载记录：按天分组；点开预览，长按分享或删除。 */
@Composable
fun DownloadsScreen(session: AccountSession, media: MediaFiles, onBack: () -> Unit, filePreview: (FilePreviewArgs) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the load is attempted once per entry to the page.
    LaunchedEffect(Unit) { loadDownloadsIfNeeded(session) }
    // Null while downloads have not loaded, which shows LoadingState; an empty list shows the
    // empty state.
    val list by session.downloads.items.collectAsState()
    // Both hold a DownloadRecord or null; they are typed Any? and read back with as?, so a value
    // that is not a record shows nothing.
    val missing = remember { mutableStateOf<Any?>(null) }
    val menu = remember { mutableStateOf<Any?>(null) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("下载记录", onBack)
        val records = list
        when {
            records == null -> LoadingState()
            records.isEmpty() -> EmptyState(R.drawable.ic_download, "没有下载记录")
            else -> {
                // Grouping is recomputed on each composition of this branch from the current list.
                val groups = downloadGroups(records)
                LazyColumn(Modifier.fillMaxSize(), content = DownloadsScreenLambda(groups, 0L, scope, media, filePreview, missing, menu))
            }
        }
    }
    (missing.value as? DownloadRecord)?.let { record ->
        AskDialog("文件已不在", "「${record.name}」已被删除或移动，是否从列表移除？", "移除", {
            /**
             * Resetting missing closes the dialog before the record is deleted from the list.
             */
            missing.value = null
            scope.launch { deleteDownloadRecord(media, record, session) }
        }, { missing.value = null })
    }
    (menu.value as? DownloadRecord)?.let { record ->
        val context = LocalContext.current
        // Dismissing the sheet clears menu; the open action is given missing, so it can set it and
        // raise the missing-file dialog.
        im.app.ui.components.ActionSheet(
            { menu.value = null },
            listOf(
                im.app.ui.components.SheetAction("用其他应用打开") { scope.launch { openDownloadedFile(media, record, context, missing) } },
                im.app.ui.components.SheetAction("删除", danger = true) { scope.launch { deleteDownloadRecord(media, record, session) } },
            ),
            title = record.name,
        )
    }
}

/** 今天、昨天，其余按日期。 */
private fun downloadGroups(records: List<DownloadRecord>): List<DownloadGroup> {
    // Records are sorted newest first before groupBy, which keeps first-seen order, so groups come
    // out newest day first and each group's items stay newest first.
    val today = LocalDate.now()
    return records.sortedByDescending { it.at }.groupBy { Downloads.day(it.at) }.map { (day, items) ->
        val title = when (day) {
            // Today's date is read once per call; a record from two days ago falls to the else
            // branch and gets a year-month-day title without leading zeros.
            today -> "今天"
            today.minusDays(1) -> "昨天"
            else -> day.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
        }
        DownloadGroup(title, items)
    }
}

/** 下载分组的标题。 */
@Composable
internal fun DownloadGroupHeader(group: DownloadGroup) {
    // The header uses the page colour rather than the surface colour, so it reads as a gap between
    // groups of rows.
    val colors = LocalImColors.current
    Text(
        group.title,
        Modifier.fillMaxWidth().background(sectionPageColor()).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        color = colors.text3,
        style = ImType.caption,
    )
}

/** 一条下载记录：文件名、大小与来源；点开预览，点右侧更多。 */
@Composable
internal fun DownloadRow(
    record: DownloadRecord,
    id: Long,
    group: DownloadGroup,
    scope: kotlinx.coroutines.CoroutineScope,
    media: MediaFiles,
    filePreview: (FilePreviewArgs) -> Unit,
    missing: MutableState<*>,
    menu: MutableState<*>,
) {
    val colors = LocalImColors.current
    @Suppress("UNCHECKED_CAST")
    val open = remember(record) { DownloadsScreenAction(record, scope, media, filePreview, missing as MutableState<Any?>, 0) }
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = open).padding(start = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ImIcon(R.drawable.ic_download, colors.text2, 28.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(record.name, color = colors.text, style = ImType.panel, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Size and source are joined with " · " after dropping empty strings, so a record
                // with no source shows only its size.
                Text(
                    listOf(CardUi.format(record.size), record.from).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = colors.text3,
                    style = ImType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            @Suppress("UNCHECKED_CAST")
            im.app.ui.components.IconButton48(R.drawable.ic_more_horiz, onClick = { (menu as MutableState<Any?>).value = record })
        }
        // The divider is left out under the group's last item, compared by equality.
        if (record != group.items.last()) RowDivider()
    }
}

/** 一条下载记录（另一种写法）：文件名与说明文字；点开，长按出菜单；最后一条下面不画分隔线。 */
@Composable
internal fun DownloadRow(record: DownloadRecord, meta: String, last: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp)
                .combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ImIcon(R.drawable.ic_download, colors.text2, 28.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(record.name, color = colors.text, style = ImType.panel, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(meta, color = colors.text3, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The caller decides which row is last, unlike the other variant, which checks the group
        // itself.
        if (!last) RowDivider()
    }
}
