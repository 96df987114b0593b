/*
 * Renders one conversation: a header, notice and call/location banners, the message timeline, and
 * a bottom area that is either the input bar, a bot app menu, or a multi-select action bar. Nearly
 * all data comes from a ChatViewModel created per conversation id. The screen collects its flows
 * and passes them, along with local UI state, into timelineItems. Small state holders such as
 * forwardMessages, deleteTarget or reactionWhoId each drive one sheet or flow, which shows while
 * the holder is non-null or true and clears it when closed. Scroll position drives several things:
 * read marking, loading older history, the new-message counter, and the jumps to a target message
 * or the first unread.
 */
package im.app.ui.chat

import im.app.ui.components.rememberStorageGate
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.call.GroupCallBanner
import im.app.call.rememberCallStarter
import im.app.locshare.LocationShareBanner
import im.app.locshare.rememberLocationShareStarter
import im.app.ui.assistant.LocalAssistantNav
import im.app.ui.components.ActionSheet
import im.app.ui.components.Divider
import im.app.ui.components.ImIcon
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SheetAction
import im.app.ui.components.rememberMinuteNow
import im.app.ui.components.stretchOverscroll
import im.app.ui.drive.LocalDriveNav
import im.app.ui.group.TextEditDialog
import im.app.ui.media.FilePicker
import im.app.ui.media.LocalFilePreview
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.MediaPicker
import im.app.ui.media.PhotoStamp
import im.app.ui.meeting.rememberMeetingEntry
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.GroupInfo
import im.core.model.Message
import im.core.model.WorkbenchApp
import im.core.presentation.ChatInput
import im.core.presentation.GroupDisplayName
import im.core.presentation.LocateRetry
import im.core.presentation.MessageMenu
import im.core.presentation.NameResolver
import im.core.presentation.NoticeBar
import im.core.presentation.TimelineItem
import im.core.presentation.UnreadJump
import im.core.presentation.WorkStatuses
import im.core.protocol.ChatRecordContent
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import im.app.ui.components.FileTypeIcon
import im.core.presentation.CardUi
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import im.app.ui.components.Spinner
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import im.core.presentation.MenuAction
import im.core.presentation.MenuItem

/**
 * A jumpToMessageId above zero asks the screen to scroll to that message once. A null optional
 * callback disables its feature: for example, a null onReport makes the report button only leave
 * selection mode.
 */
@Composable
fun ChatScreen(
    application: ImApplication,
    session: AccountSession,
    cid: Long,
    onBack: () -> Unit,
    openProfile: (Long) -> Unit,
    openGroupSettings: (Long) -> Unit,
    openImage: (String) -> Unit,
    openNotice: (GroupInfo) -> Unit,
    openApp: (WorkbenchApp, String) -> Unit,
    openWeb: (String) -> Unit,
    openChatInfo: (Long) -> Unit,
    openLocationPicker: (Long) -> Unit,
    openLocation: (Message) -> Unit,
    jumpToMessageId: Long,
    onQuote: ((Message) -> Unit)?,
    openFile: ((Message) -> Unit)?,
    onJumpConsumed: (() -> Unit)?,
    onReport: ((Long, Boolean, List<Message>) -> Unit)?,
    openCard: ((Message) -> Unit)?,
    onOpenHistory: (() -> Unit)?,
    openQuickPhrases: (() -> Unit)? = null,
) {
    val colors = LocalImColors.current
    // The key "chat-$cid" gives each conversation its own ViewModel in the current store owner.
    // The factory lambda runs only when no instance exists yet for that key.
    val vm: ChatViewModel = viewModel(key = "chat-$cid") {
        ChatViewModel(session, application.graph.media, application.graph.audioPlayer, cid)
    }
    val driveEnabled = session.drive.enabled.collectAsStateWithLifecycle()
    val driveNav = LocalDriveNav.current
    val ui by vm.ui.collectAsStateWithLifecycle()
    val olderState = vm.olderState.collectAsStateWithLifecycle()
    val olderLoading = vm.olderLoading.collectAsStateWithLifecycle()
    val playing = vm.player.playing.collectAsStateWithLifecycle()
    val cardPending = vm.cardPending.collectAsStateWithLifecycle()
    val transcribing = vm.transcribing.collectAsStateWithLifecycle()
    val quotedFromDb = vm.quotedFromDb.collectAsStateWithLifecycle()
    val filePreview = LocalFilePreview.current
    // An insertion-ordered set that lasts for the life of this composition. It is only handed to
    // timelineItems, which reads and fills it.
    val shownKeys = remember { LinkedHashSet<String>() }
    val assistantNav = LocalAssistantNav.current
    val storageGate = rememberStorageGate()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val startCall = rememberCallStarter(session)
    val meetingEntry = rememberMeetingEntry(session)

    // 待打开的位置消息，经地图授权后再打开
    val pendingLocation = remember { mutableStateOf<Message?>(null) }
    // Both callbacks do the same thing: open the message stored in pendingLocation, then clear it.
    // So whichever path the gate takes, the message opens at most once. The timeline's
    // openLocation stores the message before calling the gate.
    val openLocationGated = rememberMapGate(
        {
            pendingLocation.value?.let(openLocation)
            pendingLocation.value = null
        },
        {
            pendingLocation.value?.let(openLocation)
            pendingLocation.value = null
        },
    )
    // Picking a location only needs the conversation id, so no pending value is kept here.
    val pickLocationGated = rememberMapGate({ openLocationPicker(cid) })
    var showLocationSheet by remember { mutableStateOf(false) }
    val startLocationShare = rememberLocationShareStarter(session)
    // Marks the conversation as foreground while this screen is in composition and clears the flag
    // when it leaves.
    DisposableEffect(Unit) {
        vm.setForeground(true)
        onDispose { vm.setForeground(false) }
    }

    val users = session.users.collectAsStateWithLifecycle()
    // Rebuilt whenever group names, members or the global user map change. A name is looked up
    // first as the group display name, then as the user's global name, then as the conversation's
    // own name table, and falls back to an empty string.
    val resolver = remember(ui.names, ui.members, users.value, ui.selfTenantId) {
        val groupNames = GroupDisplayName.resolver(ui.members) { uid -> ui.names[uid].orEmpty() }
        NameResolver { uid -> groupNames.name(uid).ifEmpty { users.value[uid]?.name ?: ui.names[uid].orEmpty() } }
    }

    var forwardMessages by remember { mutableStateOf<List<Message>?>(null) }
    // ForwardFlow shows while a list is pending; its finish callback resets the holder, which
    // removes the flow.
    forwardMessages?.let { messages ->
        ForwardFlow(session, messages) { forwardMessages = null }
    }

    val reactions by vm.reactions.collectAsStateWithLifecycle()
    // Counts as a member unless the conversation explicitly says otherwise. A missing conversation
    // or a null flag both give true.
    val isMember = ui.conv?.isMember != false
    // Every new timeline list, whether from new messages or loaded history, asks the ViewModel to
    // mark the conversation read.
    LaunchedEffect(ui.items) { vm.markRead() }

    // Keyed on cid so an open reaction sheet does not carry over to another conversation. If the
    // reaction list for that message becomes empty, the effect clears the id and the sheet
    // disappears. The effect restarts only when emptiness flips, not on every reaction change.
    var reactionWhoId by remember(cid) { mutableStateOf<Long?>(null) }
    reactionWhoId?.let { localId ->
        val who = reactions[localId] ?: emptyList()
        LaunchedEffect(localId, who.isEmpty()) {
            if (who.isEmpty()) reactionWhoId = null
        }
        if (who.isNotEmpty()) {
            ReactionWhoSheet(who, { uid -> resolver.name(uid) }, { reactionWhoId = null })
        }
    }

    var forwardRecord by remember { mutableStateOf<ChatRecordContent?>(null) }
    forwardRecord?.let { record ->
        RecordForwardFlow(session, record) { forwardRecord = null }
    }

    var showForwardChoice by remember { mutableStateOf(false) }
    val recordNav = LocalChatRecordNav.current
    // remember(session) keeps the same database flow across recompositions. It starts as an empty
    // list until the first emission.
    val apps by remember(session) { session.db.apps.observeAll() }.collectAsStateWithLifecycle(emptyList())
    val systemBotIds = session.systemBotIds.collectAsStateWithLifecycle()
    // Linear search over the installed apps. It returns the first app whose bot user matches the
    // id, or null.
    val appOfBot: (Long) -> WorkbenchApp? = { uid -> apps.firstOrNull { it.botUserId == uid } }

    val selecting = remember { mutableStateOf(false) }
    var fullTextMessage by remember { mutableStateOf<Message?>(null) }
    // A fixed distance of 2000dp converted to pixels for the current density; at density 3.0 that
    // is 6000 pixels. It is passed to timelineItems.
    val preloadPx = with(LocalDensity.current) { 2000.dp.roundToPx() }
    val selected = remember { mutableStateOf(emptyList<String>()) }
    var confirmDeleteSelected by remember { mutableStateOf(false) }
    // Enabled only in selection mode, so Back first leaves selection and clears it instead of
    // leaving the screen.
    BackHandler(selecting.value) {
        selecting.value = false
        selected.value = emptyList()
    }

    // Keeps timeline order, not the order of tapping. Keys that point to separators or gaps are
    // dropped.
    fun selectedMessages(): List<Message> =
        ui.items.filter { it.key in selected.value }.mapNotNull { (it as? TimelineItem.Bubble)?.message }

    fun exitSelection() {
        selecting.value = false
        selected.value = emptyList()
    }

    // Confirming deletes all selected messages locally and then leaves selection mode. Cancelling
    // only hides the sheet.
    if (confirmDeleteSelected) {
        ActionSheet(
            { confirmDeleteSelected = false },
            listOf(
                SheetAction("删除", true) {
                    vm.deleteLocal(selectedMessages())
                    exitSelection()
                },
            ),
            "删除选中的 ${selected.value.size} 条消息？只从本机删除，对方仍能看到。",
        )
    }

    var deleteTarget by remember { mutableStateOf<Message?>(null) }
    // Single-message variant, opened from a message menu through onDelete.
    deleteTarget?.let { message ->
        ActionSheet(
            { deleteTarget = null },
            listOf(SheetAction("删除", true) { vm.deleteLocal(listOf(message)) }),
            "删除这条消息？只从本机删除，对方仍能看到。",
        )
    }

    var addFriendDialog by remember { mutableStateOf(false) }
    var remindTarget by remember { mutableStateOf<Message?>(null) }
    // The sheet returns a time as a Long, and that time is passed with the message to vm.remind.
    remindTarget?.let { message ->
        RemindSheet(vm.account, { remindTarget = null }) { at: Long -> vm.remind(message, at) }
    }

    // 列表倒序显示：索引 0 为最新一条
    val reversed = remember(ui.items) { ui.items.asReversed() }
    // 最早一条若是分隔或缺口，记下它的 key
    val headKey = remember(ui.items) {
        // With oldest-first items, the first element is the head of loaded history. A non-message
        // head is null-keyed out unless it is a separator or a gap.
        ui.items.firstOrNull()
            ?.takeIf { it is TimelineItem.Separator || it is TimelineItem.Gap }
            ?.key
    }
    val gapLoading = vm.gapLoading.collectAsStateWithLifecycle()
    // Time of the most recent programmatic jump, from locating a message or from the unread pill.
    // Passed to timelineItems.
    val lastLocateAt = remember { mutableStateOf(0L) }
    // Saveable, so a completed jump is not repeated after recreation. Keyed on the target, so a
    // new target starts undone.
    val locateDone = rememberSaveable(jumpToMessageId) { mutableStateOf(false) }
    // Each target gets a fresh LocateRetry and retry counter. timelineItems can bump retryCount to
    // re-run the locate effect.
    val retry = remember(jumpToMessageId) { LocateRetry() }
    val retryCount = remember(jumpToMessageId) { mutableStateOf(0) }
    // Runs once per retry instance, which means once per target.
    LaunchedEffect(retry) {
        if (jumpToMessageId > 0L) vm.prepareLocate(jumpToMessageId, retry)
    }
    // Re-runs when the target, the done flag or retryCount changes. vm.locate returns null while
    // the message is not yet in the list; the effect then waits for retryCount to change. On
    // success it jumps without animation (taken at the list's next measure, so a page just opened
    // and not yet laid out jumps too), records the time and marks the jump done so later
    // recompositions skip it.
    LaunchedEffect(jumpToMessageId, locateDone.value, retryCount.value) {
        if (jumpToMessageId <= 0L || locateDone.value) return@LaunchedEffect
        val index = vm.locate(jumpToMessageId, retry, ui.items) ?: return@LaunchedEffect
        listState.requestScrollToItem(index)
        lastLocateAt.value = System.currentTimeMillis()
        locateDone.value = true
    }

    val unreadJump = vm.unreadJump.collectAsStateWithLifecycle()
    var pendingPill by remember { mutableStateOf<UnreadJump.Pill?>(null) }
    // Each new pill value starts the ViewModel's watch against the live list position.
    LaunchedEffect(unreadJump.value) {
        val pill = unreadJump.value ?: return@LaunchedEffect
        vm.watchUnreadJump(pill, listState, ui.items)
    }
    // Set by tapping the pill after it has been consumed. The jump runs here, the time is
    // recorded, and the holder is cleared so the same pill does not jump twice.
    LaunchedEffect(pendingPill) {
        val pill = pendingPill ?: return@LaunchedEffect
        vm.jumpToUnread(pill, listState, ui.items)
        lastLocateAt.value = System.currentTimeMillis()
        pendingPill = null
    }
    // Maps the visible list indices back to timeline items. getOrNull skips indices the layout
    // still reports while the list is shrinking. Restarting on reversed keeps the mapping on the
    // current list.
    LaunchedEffect(listState, reversed) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { reversed.getOrNull(it.index) } }
            .collect { vm.onItemsVisible(it) }
    }
    // With reversed layout, higher indices are older and sit higher on screen. Older history loads
    // once the top visible index is within five of the end; with 40 items, index 35 triggers it.
    // An empty list always passes the check because 0 >= -5.
    LaunchedEffect(listState, reversed.size) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (last >= reversed.size - 5) vm.loadOlder() }
    }
    LaunchedEffect(cid, ui.items.isEmpty(), ui.conv?.hasMoreHistory) {
        // An empty timeline produces no visible items, so this starts the first history load when
        // the conversation reports that more exists.
        if (ui.items.isEmpty() && ui.conv?.hasMoreHistory == true) vm.loadOlder()
    }
    // True while index 0, the newest item, is the first visible item, meaning the list sits at its
    // bottom edge.
    val atBottom = remember { mutableStateOf(true) }
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex == 0 }.collect { atBottom.value = it }
    }
    LaunchedEffect(listState) {
        // Any scroll, by the user or by code, closes the ViewModel's panels.
        snapshotFlow { listState.isScrollInProgress }.collect { if (it) vm.hidePanels() }
    }
    val newCount = remember { mutableStateOf(0) }
    // Reaching the newest item clears the new-message counter, whatever caused the scroll.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }.collect { if (it == 0) newCount.value = 0 }
    }
    val newest = reversed.firstOrNull()
    val lastNewestKey = remember { mutableStateOf<String?>(null) }
    // Fires when the newest item's key changes. The first key seen is only recorded, so the
    // initial load neither scrolls nor counts. After that, a new newest item scrolls into view
    // when the list is at the bottom; otherwise it adds one to the counter. Loading older history
    // leaves the newest key alone, so it never counts.
    LaunchedEffect(newest?.key) {
        val item = newest ?: return@LaunchedEffect
        val previous = lastNewestKey.value
        lastNewestKey.value = item.key
        if (previous == null) return@LaunchedEffect
        if (atBottom.value) listState.animateScrollToItem(0) else newCount.value++
    }

    // 机器人会话且输入栏禁用时，用应用菜单代替输入栏
    val botApp: WorkbenchApp? = if (ui.botChannel && ui.input is ChatInput.Disabled) {
        // A missing peer, no matching app or an empty menu all yield null. In that case the normal
        // input handling below shows the disabled text.
        val peerId = ui.conv?.peerId ?: 0L
        val app = if (peerId > 0L) apps.firstOrNull { it.botUserId == peerId } else null
        if (app != null && app.menu.isNotEmpty()) app else null
    } else {
        null
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        // The minute clock is only subscribed when the status has an expiry. Otherwise now stays
        // 0. A status that WorkStatuses.active rejects yields no subtitle.
        val subtitle = ui.peerWorkStatus?.let { status ->
            val now = if (status.expireAt > 0L) rememberMinuteNow() else 0L
            WorkStatuses.active(status, now)?.let { WorkStatuses.displayText(it, now) }
        }
        val account = vm.account
        // Sums unread counts across all other conversations. Announcement changes only act as
        // triggers to recompute. Converting to Long before summing avoids Int overflow, and
        // distinctUntilChanged drops repeated totals. For example, 3 and 5 elsewhere with 10 here
        // gives 8.
        val otherUnread = remember(account, vm.cid) {
            combine(
                vm.account.db.conversations.observeAll(),
                vm.account.db.announcements.observeAll(),
                vm.account.announcements.muted,
            ) { conversations, _, _ ->
                conversations.filter { it.cid != vm.cid }.sumOf { it.unread.toLong() }
            }.distinctUntilChanged()
        }.collectAsStateWithLifecycle(0L)

        if (selecting.value) {
            // In selection mode the bar shows the count, and its back action leaves selection
            // instead of the screen.
            SecondaryAppBar("已选择 ${selected.value.size} 条", ::exitSelection)
        } else {
            val title = if (ui.isGroup && ui.external) ui.title + " · 外部" else ui.title
            // The unread badge beside the back arrow gets 16dp of extra room only when other
            // conversations have unread messages.
            SecondaryAppBar(
                title,
                onBack,
                { UnreadBackBadge(otherUnread.value, onBack) },
                subtitle,
                if (otherUnread.value > 0L) 16.dp else 0.dp,
                { ChatTitleActions(ui, openGroupSettings, openProfile, openChatInfo) },
            )
        }

        val locating by vm.locating.collectAsStateWithLifecycle()
        // Visible while the ViewModel is locating a target that is not yet reached. Tapping it
        // marks the jump done, which also stops the locate effect from running again.
        if (locating && !locateDone.value) {
            LocatingBar { locateDone.value = true }
        }

        val archiveDays = ui.conv?.archiveDays ?: 0
        // Only a positive retention period shows the row; a missing conversation counts as zero
        // days.
        val archiveText = if (archiveDays > 0) "本会话消息由企业保存 $archiveDays 天" else null
        if (archiveText != null) {
            ArchiveNoticeRow(archiveText)
        }

        // Membership defaults to true when the conversation is not loaded yet, so the bar may show
        // before membership is known.
        val noticeGroup = ui.group?.takeIf { NoticeBar.shows(it, ui.conv?.isMember ?: true) }
        if (noticeGroup != null) {
            NoticeBarRow(NoticeBar.line(noticeGroup.notice)) { openNotice(noticeGroup) }
        }

        // The call banner is limited to groups whose input is enabled. The location share banner
        // to any conversation with enabled input except the file helper.
        val callConv = ui.conv?.takeIf { ui.isGroup && ui.input == ChatInput.Enabled }
        if (callConv != null) {
            GroupCallBanner(session, callConv.cid, resolver)
        }
        val shareConv = ui.conv?.takeIf { !ui.fileHelper && ui.input == ChatInput.Enabled }
        if (shareConv != null) {
            LocationShareBanner(session, shareConv.cid, resolver)
        }

        // A tap anywhere on the list area closes the ViewModel's panels.
        Box(Modifier.weight(1f).pointerInput(Unit) { detectTapGestures { vm.hidePanels() } }) {
            // reverseLayout anchors index 0 at the bottom, and reversed puts the newest item at
            // index 0, so the newest message sits at the bottom and new items grow upward.
            LazyColumn(
                Modifier.fillMaxSize().stretchOverscroll(),
                state = listState,
                contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 12.dp),
                reverseLayout = true,
                verticalArrangement = Arrangement.Top,
            ) {
                // The openLocation passed here stores the message in pendingLocation before
                // running the map gate. That stored message is what the gate's callbacks open.
                timelineItems(
                    items = reversed,
                    headKey = headKey,
                    vm = vm,
                    resolver = resolver,
                    gapLoading = gapLoading.value,
                    isMember = isMember,
                    onShowReactions = { reactionWhoId = it },
                    selecting = selecting,
                    selected = selected,
                    preloadPx = preloadPx,
                    listState = listState,
                    openProfile = openProfile,
                    openImage = openImage,
                    filePreview = filePreview,
                    recordNav = recordNav,
                    openLocation = { message ->
                        pendingLocation.value = message
                        openLocationGated()
                    },
                    session = session,
                    driveNav = driveNav,
                    scope = scope,
                    assistantNav = assistantNav,
                    onQuote = onQuote,
                    openFile = openFile,
                    startCall = startCall,
                    context = context,
                    openApp = openApp,
                    meetingEntry = meetingEntry,
                    onJumpConsumed = onJumpConsumed,
                    openWeb = openWeb,
                    storageGate = storageGate,
                    openCard = openCard,
                    apps = apps,
                    appOfBot = appOfBot,
                    ui = ui,
                    systemBotIds = systemBotIds.value,
                    quotedFromDb = quotedFromDb.value,
                    cardPending = cardPending.value,
                    lastLocateAt = lastLocateAt,
                    driveEnabled = driveEnabled.value,
                    playing = playing.value,
                    transcribing = transcribing.value,
                    reactions = reactions,
                    onShowFullText = { fullTextMessage = it },
                    atBottom = atBottom,
                    shownKeys = shownKeys,
                    onForward = { forwardMessages = listOf(it) },
                    onRemind = { remindTarget = it },
                    onDelete = { deleteTarget = it },
                    olderLoading = olderLoading.value,
                    olderState = olderState.value,
                    retry = retry,
                    retryCount = retryCount,
                    colors = colors,
                )
            }

            // The unread pill floats top-right. A tap consumes it in the ViewModel first, then
            // hands it to the pendingPill effect, which performs the scroll.
            val pill = unreadJump.value
            if (pill != null) {
                val shape = RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp)
                Row(
                    Modifier.align(Alignment.TopEnd)
                        .padding(top = 12.dp)
                        .clip(shape)
                        .background(colors.surface)
                        .border(1.dp, colors.border, shape)
                        .clickable(onClickLabel = pill.text) {
                            vm.consumeUnreadJump()
                            pendingPill = pill
                        }
                        .padding(start = 10.dp, top = 7.dp, end = 12.dp, bottom = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ImIcon(R.drawable.ic_expand_less, colors.text2, 18.dp)
                    Spacer(Modifier.width(4.dp))
                    Text(pill.text, color = colors.text, style = ImType.note.copy(fontWeight = FontWeight(600)))
                }
            }

            // Shown only while messages arrived away from the bottom. Counts above 99 are shown as
            // "99+".
            if (newCount.value > 0) {
                val shape = RoundedCornerShape(16.dp)
                Row(
                    Modifier.align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = 12.dp)
                        .clip(shape)
                        .background(colors.surface)
                        .border(1.dp, colors.borderCtrl, shape)
                        .clickable(onClickLabel = "回到最新消息") {
                            // Resetting atBottom right away keeps further arrivals during the
                            // animation from counting as new.
                            newCount.value = 0
                            atBottom.value = true
                            scope.launch { listState.animateScrollToItem(0) }
                        }
                        .padding(start = 10.dp, top = 7.dp, end = 12.dp, bottom = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ImIcon(R.drawable.ic_expand_more, colors.text2, 18.dp)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        if (newCount.value > 99) "99+ 条新消息" else "${newCount.value} 条新消息",
                        color = colors.text2,
                        style = ImType.note.copy(fontWeight = FontWeight(600)),
                    )
                }
            }
        }

        // While selecting, this action bar replaces the input area completely.
        if (selecting.value) {
            Divider()
            Row(
                Modifier.fillMaxWidth().heightIn(min = 56.dp).height(IntrinsicSize.Min).background(colors.surface),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Forward and delete ignore taps with nothing selected. Both close panels before
                // opening their sheet.
                SelectAction("转发", R.drawable.ic_forward, Modifier.weight(1f)) {
                    if (selected.value.isNotEmpty()) {
                        vm.hidePanels()
                        showForwardChoice = true
                    }
                }
                // Recomputed only when the selection or the timeline changes. Favorite is disabled
                // at zero, and only the favoritable subset is saved.
                val favoritableCount = remember(selected.value, ui.items) {
                    selectedMessages().count { MessageMenu.favoritable(it) }
                }
                SelectAction("收藏", R.drawable.ic_star, Modifier.weight(1f), favoritableCount > 0) {
                    vm.favorite(0, selectedMessages().filter { MessageMenu.favoritable(it) })
                    exitSelection()
                }
                if (!ui.fileHelper) {
                    // Not offered in the file helper conversation. When onReport is null, the
                    // button just leaves selection.
                    SelectAction("投诉", R.drawable.ic_info, Modifier.weight(1f)) {
                        onReport?.invoke(vm.cid, ui.isGroup, selectedMessages())
                        exitSelection()
                    }
                }
                SelectAction("删除", R.drawable.ic_delete, Modifier.weight(1f)) {
                    if (selected.value.isNotEmpty()) {
                        vm.hidePanels()
                        confirmDeleteSelected = true
                    }
                }
            }
        } else if (botApp != null) {
            // A bot conversation with a menu app shows its menu instead of any input bar.
            AppMenuBar(botApp.menu) { item -> vm.openAppMenu(context, botApp, item, openApp) }
        } else {
            when (val input = ui.input) {
                is ChatInput.Disabled -> if (input.text.isNotEmpty()) {
                    Divider()
                    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp), contentAlignment = Alignment.Center) {
                        Text(input.text, color = colors.text3, style = ImType.caption)
                    }
                }
                is ChatInput.NotFriend -> NotFriendBar(vm, input.action) { addFriendDialog = true }
                // The pointer handler waits for the first down even when a child has consumed it.
                // So touching the input bar while scrolled up jumps the list to the newest item
                // without animation, and the child still receives the touch.
                ChatInput.Enabled -> Box(
                    Modifier.fillMaxWidth().pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false)
                            if (!atBottom.value) scope.launch { listState.scrollToItem(0) }
                        }
                    },
                ) {
                    val nav = driveNav
                    // The drive entry is offered only when drive is enabled for the session and a
                    // drive navigator is provided.
                    val openDrive: (() -> Unit)? = if (driveEnabled.value && nav != null) {
                        { nav.pickFiles(cid) }
                    } else {
                        null
                    }
                    // The location action goes straight to the picker in the file helper.
                    // Elsewhere it opens a sheet that offers sending a location or sharing a live
                    // one.
                    ChatInputBar(
                        vm,
                        ui.conv != null,
                        ui.conv?.peerId ?: 0L,
                        ui.isGroup,
                        ui.callable,
                        { if (ui.fileHelper) pickLocationGated() else showLocationSheet = true },
                        openDrive,
                        onOpenHistory,
                        openQuickPhrases,
                    )
                }
            }
        }
    }

    // Choosing one-by-one forwards only what vm.forwardable keeps, given the bot-app lookup.
    // Choosing merged builds a chat record from the selection and the user map. Both paths leave
    // selection mode.
    if (showForwardChoice) {
        ForwardChoiceSheet(
            { showForwardChoice = false },
            {
                forwardMessages = vm.forwardable(selectedMessages(), appOfBot)
                exitSelection()
            },
            {
                forwardRecord = vm.chatRecordOf(cid, selectedMessages(), users.value)
                exitSelection()
            },
        )
    }

    // Markdown is reparsed only when the message id or content changes; the plain text is
    // recomputed on each recomposition.
    fullTextMessage?.let { message ->
        val text = textOf(message)
        val markdown = remember(message.localId, message.content) { markdownOf(message) }
        FullTextPage(text, markdown, openWeb) { fullTextMessage = null }
    }

    if (showLocationSheet) {
        ActionSheet(
            { showLocationSheet = false },
            listOf(
                SheetAction("发送位置") { pickLocationGated() },
                SheetAction("共享实时位置") { startLocationShare(cid) },
            ),
        )
    }

    // Prefilled with a self-introduction that uses the user's own name, or nothing after it if the
    // name is unknown. The last lambda turns each newline into a space. The dialog closes after
    // the request is sent.
    if (addFriendDialog) {
        val myName = users.value[session.userId]?.name
        var intro by remember { mutableStateOf("我是" + (myName ?: "")) }
        TextEditDialog(
            intro,
            "申请加为好友",
            true,
            50,
            { addFriendDialog = false },
            { text ->
                vm.requestFriend(text)
                addFriendDialog = false
            },
            true,
            "选填",
            { text -> intro = text.replace('\n', ' ') },
        )
    }

    val mediaPick by vm.mediaPick.collectAsStateWithLifecycle()
    // key(request) gives each new request a fresh picker instead of reusing the previous picker's
    // state.
    mediaPick?.let { request ->
        key(request) {
            MediaPicker(request) { picked -> vm.onMediaPicked(picked) }
        }
    }

    val filePicking by vm.filePicking.collectAsStateWithLifecycle()
    // The file picker stays open as long as the ViewModel's flag is set. Its close callback asks
    // the ViewModel to clear that flag.
    if (filePicking) {
        FilePicker({ PhotoStamp.chatFiles(vm.account) }, { PhotoStamp.downloads(vm.account, vm.media) }, onResult = vm::sendFiles)
    }

    val stickerPicking by vm.stickerPicking.collectAsStateWithLifecycle()
    if (stickerPicking) {
        // Stickers are picked with video turned off; the result goes to a separate ViewModel
        // handler instead of the normal media send path.
        MediaPicker(MediaPickRequest(1, video = false)) { picked -> vm.onStickerPicked(picked) }
    }
}


/*
 * Renders the file-message body of the chat timeline and collects the messages picked during
 * multi-select. FileBody parses the message's JSON content once per content value, checks whether
 * the file is gone, and lays out the name and size beside a type icon. FileNameText receives the
 * width left beside the icon and shrinks the font step by step until the name fits on one line.
 */
/**
 * Turns selection mode off and clears the chosen ids together, so the next selection starts empty.
 */
internal fun chatScreenExitSelect(selecting: MutableState<*>, selectIds: MutableState<*>) {
    (selecting as MutableState<Boolean>).value = false
    (selectIds as MutableState<List<Long>>).value = emptyList()
}

/* 选中的消息：按选中 id 从当前时间线气泡中取出，再排序。 */
internal fun chatScreenSelectedMessages(
    chat: State<*>,
    selectIds: MutableState<*>,
): List<Message> {
    chat as State<ChatUi>
    selectIds as MutableState<List<Long>>
    // Only bubble items carry messages. Ids missing from the current timeline are dropped, and the
    // result follows localId order rather than the order of clicks.
    val messages = chat.value.items.mapNotNull { (it as? TimelineItem.Bubble)?.message }
    val messageById = messages.associateBy { it.localId }
    return selectIds.value
        .mapNotNull { messageById[it] }
        .sortedBy { it.localId }
}

@Composable
fun FileBody(message: Message) {
    val im = LocalImColors.current
    val content = message.content
    // Parsing reruns only when the content string changes. Malformed JSON or a parse exception
    // falls back to an empty FileContent, so the layout below always has values to show.
    val fc = remember(content) {
        runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(content)) }.getOrNull() ?: FileContent()
    }
    /* 文件失效：远端文件过期，或本端已删除。纯标签、不动消息。 */
    val downloaded = message.type == "file" && (message.localFlags and 4) != 0
    val gone = rememberFileGone(fc.url, message.localPath, downloaded)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weight gives this column whatever width remains after the spacer and the 40dp icon,
        // which bounds FileNameText's maxWidth.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            /* 文件名，其下一行为文件大小或失效提示。 */
            FileNameText(fc.name.ifEmpty { "文件" })
            Text(
                text = if (gone) "文件已过期或已被清理" else CardUi.format(fc.size),
                modifier = Modifier.padding(top = 4.dp),
                color = im.text4,
                style = ImType.note,
            )
        }
        Spacer(Modifier.width(12.dp))
        /* 文件类型图标。 */
        Box(contentAlignment = Alignment.Center) {
            FileTypeIcon(
                fc.mime,
                fc.name,
                40.dp,
                Modifier,
            )
        }
    }
}

/* 文件名文字：目标是让完整文件名尽量占单行，必要时再缩字体（到约 8 折为止），
 * 到底仍容不下才省略。 */
@Composable
fun FileNameText(name: String) {
    val im = LocalImColors.current
    val baseStyle = ImType.body
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val size = remember(name, baseStyle.fontSize.value, maxWidthPx) {
            // Scale -1 measures the base style, and steps 1 to 4 shrink the font by 5% each, down
            // to 80%. At scale 4 the loop stops without measuring, and ellipsis handles any
            // overflow. For example, a name 130px wide at base size in a 120px box fails at -1, 0
            // and 1 (123.5px), then fits at 2 (117px), giving 90%.
            var scale = -1
            /* 留半像素余量，避免测量取整误差导致无谓缩小。 */
            val tolerancePx = 0.5f
            while (true) {
                val style = if (scale < 0) baseStyle else baseStyle.copy(fontSize = baseStyle.fontSize * (1f - 0.05f * scale))
                if (scale >= 4 || textMeasurer.measure(name, style, softWrap = false, maxLines = 1).size.width <= maxWidthPx + tolerancePx) break
                scale++
            }
            scale
        }
        // A size of -1 or 0 keeps the base style unchanged.
        val style = remember(size, baseStyle.fontSize.value) {
            if (size <= 0) baseStyle else baseStyle.copy(fontSize = baseStyle.fontSize * (1f - 0.05f * size))
        }
        Text(
            text = name,
            modifier = Modifier,
            color = im.text,
            style = style,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}


/*
 * Draws the chat timeline's inline status rows: a divider for a message gap, a loading row for
 * history paging, and a retry pill after a failed history load. Each one reads its colours from
 * LocalImColors. Taps go only to the callback it is given, so the caller drives the loading state
 * and the retries.
 */
/** 时间空洞标记：标签居中压在细线上。canFill 时为可点的加载入口（链接色"加载这段时间的消息"）；
 *  不可补齐时只显示静态灰色提示，不可点击。 */
@Composable
internal fun GapDivider(gap: TimelineItem.Gap, first: Boolean, loading: Boolean, onLoad: () -> Unit) {
    val c = LocalImColors.current
    // A fillable gap starts loading on its own through the effect below and can also be tapped.
    // Otherwise the row is a static grey notice.
    val canFill = gap.gap.canFill
    // canFill 时按 gap.key 自动触发加载；key 变化时重新触发。
    if (canFill) {
        val keyId = gap.key
        // Keyed on the gap key, so onLoad runs once when this gap enters composition. It runs
        // again only if a different gap takes its place, not on every recomposition.
        LaunchedEffect(keyId) { onLoad() }
    }
    Box(
        Modifier.fillMaxWidth()
            .padding(top = if (first) 0.dp else TIME_CHIP_TOP.dp, bottom = TIME_CHIP_BOTTOM.dp)
            .heightIn(min = 32.dp)
            .then(if (canFill && !loading) Modifier.clickable(onClickLabel = "加载这段时间的消息", onClick = onLoad) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // 细连线：1dp 分隔色实线。
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
        // 标签胶囊：底色压住连线 + 水平 padding 8。
        Row(
            Modifier.background(c.surface).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner shows only for a fillable gap. A loading flag on an unfillable gap still
            // shows the grey notice.
            if (canFill && loading) {
                Spinner(12.dp, c.text5); Spacer(Modifier.width(6.dp))
                Text("正在加载…", style = ImType.note, color = c.text4)
            } else {
                // canFill → "加载这段时间的消息"(link)；不可补齐 → "这段时间有消息未能接收"(灰)。
                val label = if (canFill) "加载这段时间的消息" else "这段时间有消息未能接收"
                Text(label, style = ImType.note, color = if (canFill) c.link else c.text4)
            }
        }
    }
}

/** 历史加载中的提示行：转圈 + "正在加载…"，居中，底部留 16。 */
@Composable
internal fun HistoryLoadingRow() {
    val c = LocalImColors.current
    // Uses the same spinner and text as a loading gap, but with a fixed 16dp below it instead of
    // the gap paddings.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 16.dp).heightIn(min = 32.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner(12.dp, c.text5); Spacer(Modifier.width(6.dp))
        Text("正在加载…", style = ImType.note, color = c.text4)
    }
}

/** 历史消息加载失败标记：
 *  单行「[↻] 历史消息加载失败，点击重试」胶囊，整块可点，点击调用 onRetry。
 *  视觉：最小高 32 · 圆角 16 · 1dp borderCtrl 描边 · 水平 padding 12 · 图标 ic_refresh 16dp text2 ·
 *  文字 note 半粗 text2 单行。 */
@Composable
fun HistoryRetryPill(onRetry: () -> Unit) {
    val c = LocalImColors.current
    Box(
        Modifier.fillMaxWidth().padding(bottom = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .heightIn(min = 32.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, c.borderCtrl, RoundedCornerShape(16.dp))
                .clickable(onClick = onRetry)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            im.app.ui.components.ImIcon(R.drawable.ic_refresh, c.text2, 16.dp)
            Spacer(Modifier.width(6.dp))
            Text(
                "历史消息加载失败，点击重试",
                style = ImType.note.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
                color = c.text2,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}


/*
 * Draws a long-press message menu as a dark rounded panel of action tiles with an optional
 * reaction row, shown in a popup next to the pressed message. MessageMenuPopup's position provider
 * places the popup and, in doing so, writes the caret side and horizontal caret offset into a
 * shared MenuPlacement. MessageMenuPanel then reads those values to draw the caret above or below
 * its body. Tiles map each MenuAction to a fixed icon and label, with destructive actions tinted
 * as danger.
 */
// Action tiles per row.
private const val MENU_COLS = 5

/**
 * Message action menu body: an optional quick-reaction row on top, then
 * icon-topped action tiles in rows of [MENU_COLS], with a caret drawn above
 * or below the body.
 */
@Composable
fun MessageMenuPanel(
    items: List<MenuItem>,
    caretOnTop: Boolean,
    caretOffset: Int,
    // When non-null, the quick-reaction row sits at the top of the same body.
    reactions: Set<String>?,
    onPick: (String) -> Unit,
    onAction: (MenuItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalImColors.current
    val shape = RoundedCornerShape(10.dp)
    // IntrinsicSize.Max makes the column as wide as its widest child, so the caret row and the
    // tile body share one measured width.
    Column(
        modifier = modifier.width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The caret is emitted outside the clipped body, so it is not cut off by the rounded clip.
        if (caretOnTop) MenuCaret(true, caretOffset, colors.ink)
        // Shadow is applied before clip so the shadow follows the rounded shape instead of being
        // clipped away.
        Column(
            modifier = Modifier
                .shadow(8.dp, shape)
                .clip(shape)
                .background(colors.ink, RectangleShape)
                .padding(horizontal = 2.dp, vertical = 2.dp),
        ) {
            // Quick reactions above the actions
            if (reactions != null) ReactionPickRow(reactions, onPick)
            // At most MENU_COLS cells per row.
            items.chunked(MENU_COLS).forEach { row ->
                Row(Modifier) {
                    // Items are laid out in rows by chunked(MENU_COLS), so seven items give a row
                    // of five and then a row of two; an empty list gives no rows.
                    row.forEach { item ->
                        val (icon, label) = when (item.action) {
                            // The when has no else branch, so every MenuAction value must be
                            // listed here; adding one without a branch makes the expression
                            // non-exhaustive and fails to compile.
                            MenuAction.COPY      -> R.drawable.ic_content_copy to "复制"
                            MenuAction.NOTES     -> R.drawable.ic_notes to "转文字"
                            MenuAction.HIDE_TEXT -> R.drawable.ic_visibility_off to "隐藏文字"
                            MenuAction.DOWNLOAD  -> R.drawable.ic_download to "保存"
                            MenuAction.FORWARD   -> R.drawable.ic_forward to "转发"
                            MenuAction.REPLY     -> R.drawable.ic_format_quote to "引用"
                            MenuAction.SAVE      -> R.drawable.ic_folder to "存到云盘"
                            MenuAction.STAR      -> R.drawable.ic_star to "收藏"
                            MenuAction.PROMOTE   -> R.drawable.ic_calendar_month to "添加到日程"
                            MenuAction.REMIND    -> R.drawable.ic_schedule to "提醒"
                            MenuAction.ADD_EMOJI -> R.drawable.ic_favorite to "添加表情"
                            MenuAction.MULTI     -> R.drawable.ic_check_circle to "多选"
                            MenuAction.REVOKE    -> R.drawable.ic_undo to "撤回"
                            MenuAction.DELETE    -> R.drawable.ic_delete to "删除"
                            MenuAction.CANCEL    -> R.drawable.ic_close to "取消发送"
                            MenuAction.HIDE      -> R.drawable.ic_visibility_off to "隐藏"
                            MenuAction.MULTI_SELECT -> R.drawable.ic_select_all to "全选"
                        }

                        // REVOKE, DELETE and CANCEL use the danger colour; every other action uses
                        // the normal on-ink colour, and both are dimmed when disabled.
                        val baseTint = if (item.action == MenuAction.REVOKE || item.action == MenuAction.DELETE || item.action == MenuAction.CANCEL) colors.danger else colors.onInk
                        // Disabled actions are dimmed.
                        val tint = if (item.enabled) baseTint else baseTint.copy(alpha = 0.4f)
                        // Each tile is at least 50dp wide and exactly 52dp tall; a disabled tile
                        // ignores clicks and never calls onAction.
                        Column(
                            modifier = Modifier
                                .widthIn(min = 50.dp)
                                .height(52.dp)
                                .clickable(enabled = item.enabled) { onAction(item) }
                                .padding(horizontal = 4.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            ImIcon(icon, tint, 18.dp)
                            Text(label,
                                modifier = Modifier.padding(top = 3.dp),
                                color = tint,
                                softWrap = false,
                                maxLines = 1,
                                style = ImType.menu,
                            )
                        }
                    }
                }
            }
        }
        // When the caret is not on top it goes after the body, pointing down at an anchor below
        // the menu.
        if (!caretOnTop) MenuCaret(false, caretOffset, colors.ink)
    }
}

/**
 * Shows MessageMenuPanel in a focusable popup placed below the anchor when it fits, otherwise
 * above it, and passes the placement's caret side and offset down to the panel; the caretOnTop
 * argument is used only as a remember key for the provider.
 */
@Composable
fun MessageMenuPopup(
    items: List<MenuItem>,
    caretOnTop: Boolean,
    onDismiss: () -> Unit,
    reactions: Set<String>? = null,
    onPick: (String) -> Unit = {},
    onAction: (MenuItem) -> Unit,
) {
    val density = LocalDensity.current
    val capGap = with(density) { 2.dp.roundToPx() }   // gap between the caret tip and the bubble edge
    // Minimum distance in pixels kept between the popup and the window edges, e.g. 24px at a
    // density of 3.
    val margin = with(density) { 8.dp.roundToPx() }
    // Where the provider placed the body; read back by the panel for its caret.
    val screen = remember { MenuPlacement() }

    // The provider is rebuilt only when these keys change, so the same screen object keeps
    // receiving placement results.
    val provider = remember(caretOnTop, capGap, margin) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect, windowSize: IntSize,
                layoutDirection: LayoutDirection, popupContentSize: IntSize,
            ): IntOffset {
                // Right-aligned to the anchor, kept inside the window margins.
                val x = (anchorBounds.right - popupContentSize.width)
                    .coerceAtMost(windowSize.width - popupContentSize.width - margin)
                    .coerceAtLeast(margin)
                // Example: anchor bottom 500, capGap 6, content height 300, margin 24, window
                // height 2000 gives yBelow 506, and 506 + 300 + 24 = 830 fits.
                val yBelow = anchorBounds.bottom + capGap
                val fitsBelow = yBelow + popupContentSize.height + margin <= windowSize.height
                // Below the anchor when it fits, otherwise above it.
                val y = if (fitsBelow)
                    // Above the anchor, y is clamped to the margin, so a very tall menu can
                    // overlap the anchor instead of leaving the window.
                    yBelow else (anchorBounds.top - capGap - popupContentSize.height).coerceAtLeast(margin)
                // The caret sits on top exactly when the body is below the anchor, pointing up at
                // it.
                screen.below = fitsBelow
                // Caret offset is the anchor's centre x measured from the popup's left edge. For
                // example, with anchor right 1000, anchor centre 800, width 400, window 1080 and
                // margin 24, x is 600 and the offset is 200.
                screen.caretX = anchorBounds.center.x - x
                return IntOffset(x, y)
            }
        }
    }

    // focusable = true lets the popup take focus, so onDismissRequest fires on outside touches or
    // back.
    Popup(
        popupPositionProvider = provider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The panel gets capOffset less 8dp, so the example offset of 200 becomes 176 at a density
        // of 3.
        MessageMenuPanel(
            items = items,
            caretOnTop = screen.below,
            // Caret is centred on the anchor's middle.
            caretOffset = screen.caretX - with(density) { 8.dp.roundToPx() },
            reactions = reactions,
            onPick = onPick,
            onAction = onAction,
        )
    }
}

/**
 * A file is shown as gone when its local copy was downloaded and has since been deleted while no
 * remote address is left to fetch it from. Only a label; the message is untouched.
 */
@Composable
internal fun rememberFileGone(url: String, localPath: String, downloaded: Boolean): Boolean =
    remember(url, localPath, downloaded) { downloaded && url.isEmpty() && !java.io.File(localPath).isFile }
