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
import im.app.ui.media.LocalFilePreview
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.MediaPicker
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
) {
    val colors = LocalImColors.current
    // The key "chat-$cid" gives each conversation its own ViewModel in the current store owner.
    // The factory lambda runs only when no instance exists yet for that key.
    val vm: ChatViewModel = viewModel(key = "chat-$cid") { ChatViewModel(application, session, cid) }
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
    val pickLocationGated = rememberMapGate { openLocationPicker(cid) }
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
        val groupNames = GroupDisplayName.resolver(ui.members) { uid -> ui.names[uid] }
        NameResolver { uid -> groupNames.name(uid) ?: users.value[uid]?.name ?: ui.names[uid].orEmpty() }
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
        ui.items.filter { it.key in selected.value }.mapNotNull { (it as? TimelineItem.Msg)?.message }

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
    // success it jumps without animation, records the time and marks the jump done so later
    // recompositions skip it.
    LaunchedEffect(jumpToMessageId, locateDone.value, retryCount.value) {
        if (jumpToMessageId <= 0L || locateDone.value) return@LaunchedEffect
        val index = vm.locate(jumpToMessageId, retry, ui.items) ?: return@LaunchedEffect
        listState.scrollToItem(index)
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
                vm.account.announcements.openFeedback,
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
                    vm.favorite(selectedMessages().filter { MessageMenu.favoritable(it) })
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
                        { nav.openChatFiles(cid) }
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
        TextEditDialog(
            "申请加为好友",
            "我是" + (myName ?: ""),
            true,
            50,
            { addFriendDialog = false },
            { text ->
                vm.requestFriend(text)
                addFriendDialog = false
            },
            true,
            "选填",
            { text -> text.replace('\n', ' ') },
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
        FilePicker(vm::sendFiles, vm::sendFolder) { vm.closeFilePicker() }
    }

    val stickerPicking by vm.stickerPicking.collectAsStateWithLifecycle()
    if (stickerPicking) {
        // Stickers are picked with video turned off; the result goes to a separate ViewModel
        // handler instead of the normal media send path.
        MediaPicker(MediaPickRequest(1, allowVideo = false)) { picked -> vm.onStickerPicked(picked) }
    }
}
