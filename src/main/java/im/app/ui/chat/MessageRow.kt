/*
 * One message of the chat timeline. MessageBubble adapts the screen's callbacks to the state
 * holders the row pieces write (forwarding, reminder, delete confirmation, full text) and hands
 * everything to MessageRowContent, which derives the row's flags and callbacks and calls MessageRow.
 * MessageRow lays out the avatar, sender name, send status and the body for the message type, and
 * opens the long-press menu built by ChatScreenLambda15.
 */
package im.app.ui.chat

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.assistant.AssistantNav
import im.app.ui.components.ImIcon
import im.app.ui.components.NetImage
import im.app.ui.components.NetImageState
import im.app.ui.components.rememberNetImageState
import im.app.ui.drive.DriveNav
import im.app.ui.media.FilePreviewArgs
import im.app.ui.meeting.MeetingEntry
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Message
import im.core.model.ReactionCount
import im.core.model.Reactions
import im.core.model.SendStatus
import im.core.model.WorkbenchApp
import im.app.media.AttachmentImage
import im.core.presentation.BubbleState
import im.core.presentation.CalendarPrefill
import im.core.presentation.CardButton
import im.core.presentation.ChatRecords
import im.core.presentation.MenuAction
import im.core.presentation.MenuItem
import im.core.presentation.NameResolver
import im.core.presentation.OrgTree
import im.core.presentation.Place
import im.core.presentation.TextLinks
import im.core.presentation.TextSelection
import im.core.presentation.TimelineItem
import im.core.protocol.CardContent
import im.core.protocol.ChatRecordContent
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import im.core.protocol.TextContent
import im.core.protocol.VideoInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Opens the calendar editor prefilled from a message; provided by the chat page. */
val LocalCalendarDraft = staticCompositionLocalOf<((CalendarPrefill) -> Unit)?> { null }

/** Long texts fold above this height and show [FOLD_FADE] of it while folded. */
private val FOLD_LIMIT = 480.dp
private val FOLD_FADE = 320.dp

/** A state the row's handlers write; each value written is handed to [onValue] once. */
@Composable
private fun <T : Any> rememberRelay(onValue: (T) -> Unit): MutableState<T?> {
    val state = remember { mutableStateOf<T?>(null) }
    state.value?.let { value ->
        SideEffect {
            state.value = null
            onValue(value)
        }
    }
    return state
}

/** One bubble of the timeline with the screen's callbacks. */
@Composable
internal fun MessageBubble(
    item: TimelineItem.Bubble,
    vm: ChatViewModel,
    displayNames: NameResolver,
    canReact: Boolean,
    pagePx: Int,
    listState: LazyListState,
    openProfile: (Long) -> Unit,
    openImage: (String) -> Unit,
    filePreview: ((FilePreviewArgs) -> Unit)?,
    chatRecordNav: ChatRecordNav?,
    openLocation: (Message) -> Unit,
    account: AccountSession,
    driveNav: DriveNav?,
    scope: CoroutineScope,
    assistantNav: AssistantNav?,
    onQuote: ((Message) -> Unit)?,
    openFile: ((Message) -> Unit)?,
    startCall: (Long?, Long?, String) -> Unit,
    context: Context,
    openApp: (WorkbenchApp, String) -> Unit,
    meetingEntry: MeetingEntry,
    onJumpConsumed: (() -> Unit)?,
    openWeb: (String) -> Unit,
    storageGate: (() -> Unit) -> Unit,
    openCard: ((Message) -> Unit)?,
    apps: List<WorkbenchApp>,
    appOfBot: (Long) -> WorkbenchApp?,
    ui: ChatUi,
    systemBots: Set<Long>,
    quotedFromDb: Map<Long, Message>,
    cardPending: Set<String>,
    lastLocateAt: MutableState<Long>,
    driveOn: Boolean,
    playing: Long?,
    transcribing: Set<Long>,
    reactions: Map<Long, List<ReactionCount>>,
    onShowFullText: (Message) -> Unit,
    stickToBottom: MutableState<Boolean>,
    shownKeys: LinkedHashSet<String>,
    onForward: (Message) -> Unit,
    onRemind: (Message) -> Unit,
    onDelete: (Message) -> Unit,
    selecting: MutableState<Boolean>,
    selected: MutableState<List<String>>,
) {
    val m = item.message
    val fullText = rememberRelay(onShowFullText)
    val forwarding = rememberRelay<List<Message>> { it.forEach(onForward) }
    val remindFor = rememberRelay(onRemind)
    val confirmDeleteOne = rememberRelay(onDelete)
    val viewingPlace = remember { mutableStateOf<Place?>(null) }
    val driveCardBusy = remember { HashSet<Long>() }
    val openCalendarDraft = LocalCalendarDraft.current ?: {}
    // Card pages (calendar event, feedback, account invites) are opened by the page from the
    // message itself.
    val openCardPage: (Any?) -> Unit = { openCard?.invoke(m) }
    MessageRowContent(
        item, vm, displayNames, canReact, pagePx, listState, openProfile,
        { localId -> openImage(localId.toString()) },
        { args -> if (openFile != null) openFile(m) else filePreview?.invoke(args) },
        chatRecordNav, { openLocation(m) }, account, driveNav, scope, assistantNav, openCardPage, openCardPage,
        startCall, context, { appId, path -> apps.firstOrNull { it.appId == appId }?.let { openApp(it, path) } },
        meetingEntry, { openCardPage(null) }, openWeb, storageGate, openCalendarDraft,
        apps, { vm.cardForwardable(it, appOfBot) }, ui, systemBots, quotedFromDb, cardPending, 0L, driveOn, playing,
        transcribing, reactions, fullText, stickToBottom, driveCardBusy, viewingPlace, forwarding, remindFor,
        selecting, selected, confirmDeleteOne,
    ).Content()
}

/**
 * Lays out one message: the avatar for others' messages, the sender name in groups, the send
 * status beside own messages, the body for the message type, the quote and transcript under it
 * and the failure reason. A long press opens the action menu; a tap opens the message.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    item: TimelineItem.Bubble,
    flashed: Boolean,
    senderBot: Boolean,
    senderPinnedBot: Boolean,
    botAvatar: Boolean,
    canRevokeOthers: Boolean,
    driveOn: Boolean,
    cardForwardable: Boolean,
    cardApp: WorkbenchApp?,
    systemCard: Boolean,
    botCard: Boolean,
    cardLoading: (String) -> Boolean,
    selfId: Long,
    name: String,
    realName: String,
    quoted: String?,
    expanded: Boolean,
    onExpand: (Boolean, Int, Int) -> Unit,
    playing: Boolean,
    transcribing: Boolean,
    videoProgress: StateFlow<Map<Long, Float>>,
    onAvatar: () -> Unit,
    onMention: (() -> Unit)?,
    onRetry: () -> Unit,
    onOpen: () -> Unit,
    onCardButton: (CardButton) -> Unit,
    openWeb: (String) -> Unit,
    onAction: (MenuAction) -> Unit,
    onSelection: (MenuAction, String) -> Unit,
    reactions: List<ReactionCount>,
    onReact: ((String) -> Unit)?,
) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val density = LocalDensity.current
    val m = item.message
    val mine = item.mine
    val menu = remember(m.localId) { mutableStateOf<List<MenuItem>?>(null) }
    val textSel = remember(m.localId) { TextSelectState() }
    val hit = remember(m.localId) { LinkHit() }
    val mdHit = remember(m.localId) { MdLinkHit() }
    val imageState = rememberNetImageState(m.content)
    val foldLimitPx = with(density) { FOLD_LIMIT.roundToPx() }
    // Builds the menu for this message; an empty result leaves the menu closed.
    val openMenu = remember(m, cardForwardable, canRevokeOthers, driveOn) {
        ChatScreenLambda15(context, m, selfId, canRevokeOthers, cardForwardable, false, driveOn, textSel, false, foldLimitPx, null, menu)
    }
    val bubbleColor = if (mine) colors.accent else colors.surface
    val contentColor = if (mine) colors.onAccent else colors.text
    val clicks = Modifier.combinedClickable(onClick = ChatScreenLambda16(null, mdHit, hit, openWeb, false, false, imageState, onOpen), onLongClick = openMenu)
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (flashed) Modifier.background(colors.surfaceSoft) else Modifier)
            .padding(top = MESSAGE_GAP.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        if (!mine) {
            AvatarSlot(name, m.senderId, onAvatar, onMention, botAvatar || senderBot)
            Spacer(Modifier.width(8.dp))
        }
        Column(
            Modifier.weight(1f, fill = false),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            if (item.showSender) {
                Text(
                    name,
                    modifier = Modifier.padding(start = BUBBLE_TAIL_WIDTH, bottom = 4.dp),
                    color = colors.text3,
                    style = ImType.meta,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (mine) {
                    when (item.state) {
                        BubbleState.SENDING -> SendingStatus(16.dp)
                        BubbleState.FAILED -> Box(Modifier.clickable(onClickLabel = "重发", onClick = onRetry).padding(end = 8.dp)) {
                            ImIcon(R.drawable.ic_info, colors.danger, 18.dp)
                        }
                        else -> Unit
                    }
                }
                Box {
                    MessageBody(
                        item, contentColor, bubbleColor, clicks, imageState, hit, mdHit, textSel, expanded, onExpand,
                        playing, videoProgress, cardApp, systemCard, botCard, cardLoading, onCardButton, selfId, context,
                    )
                    val items = menu.value
                    // A text bubble selects its text and shows the menu over the selection.
                    if (items != null && textSel.range == null) {
                        val mineReactions = reactions.filter { it.mine }.mapTo(HashSet()) { it.emoji }
                        MessageMenuPopup(
                            items,
                            false,
                            { menu.value = null },
                            if (onReact != null) mineReactions else null,
                            { emoji ->
                                menu.value = null
                                onReact?.invoke(emoji)
                            },
                        ) { picked ->
                            menu.value = null
                            onAction(picked.action)
                        }
                    }
                    LaunchedEffect(menu.value) { MessageRowMenuReset(textSel, menu).run() }
                    val range = textSel.range
                    if (range != null && m.type == "text") {
                        val text = hit.layout?.layoutInput?.text?.text.orEmpty()
                        TextSelectOverlay(
                            textSel, text, items.orEmpty(),
                            if (onReact != null) reactions.filter { it.mine }.mapTo(HashSet()) { it.emoji } else emptySet(),
                            { emoji -> onReact?.invoke(emoji) },
                            { menu.value = null },
                        ) { picked -> textSelectionAction(picked.action, textSel, range, text, onSelection, m, hit, onAction, menu) }
                    }
                }
            }
            if (quoted != null) {
                Text(
                    quoted,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .widthIn(max = BUBBLE_TEXT_MAX_WIDTH)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.fillQuiet)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = colors.text3,
                    style = ImType.note,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (m.type == "audio" && (transcribing || (m.transcript != null && (m.localFlags and 2) == 0))) {
                TranscriptBox(if (transcribing) null else m.transcript, mine) { action ->
                    if (action == MenuAction.HIDE) onAction(MenuAction.HIDE_TEXT) else onSelection(action, m.transcript.orEmpty())
                }
            }
            val reason = item.reason
            if (reason != null) {
                Text(reason, modifier = Modifier.padding(top = 4.dp), color = colors.danger, style = ImType.meta)
            }
        }
        if (mine) Spacer(Modifier.width(8.dp))
    }
}

/** The body of one message by its type. */
@Composable
private fun MessageBody(
    item: TimelineItem.Bubble,
    contentColor: Color,
    bubbleColor: Color,
    clicks: Modifier,
    imageState: NetImageState,
    hit: LinkHit,
    mdHit: MdLinkHit,
    textSel: TextSelectState,
    expanded: Boolean,
    onExpand: (Boolean, Int, Int) -> Unit,
    playing: Boolean,
    videoProgress: StateFlow<Map<Long, Float>>,
    cardApp: WorkbenchApp?,
    systemCard: Boolean,
    botCard: Boolean,
    cardLoading: (String) -> Boolean,
    onCardButton: (CardButton) -> Unit,
    selfId: Long,
    context: Context,
) {
    val colors = LocalImColors.current
    val m = item.message
    val density = LocalDensity.current
    val shape = remember(item.mine) { BubbleShape(TAIL_AT_AVATAR_CENTER, !item.mine) }
    when {
        m.type == "image" -> ImageBubble(m, item.state == BubbleState.SENDING, clicks, imageState)
        OrgTree.isVideo(m) -> VideoBubble(m, false, clicks, imageState, item.state == BubbleState.SENDING, videoProgress, {})
        m.type == "location" -> LocationBubble(m, false, clicks)
        m.type == "card" -> {
            val card = remember(m.content) {
                runCatching { CardContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull() ?: CardContent()
            }
            CardBubble(
                card, !systemCard, clicks, onCardButton, System.currentTimeMillis() - m.ts, false, cardApp, null,
                { key -> key != null && cardLoading(key) }, botCard,
            )
        }
        m.type == "chat_record" -> {
            val record = remember(m.content) { runCatching { ChatRecords.parse(m.content) }.getOrNull() }
            if (record != null) ChatRecordCard(record, item.mine, clicks, BUBBLE_FILE_WIDTH)
        }
        else -> Box(
            Modifier
                .widthIn(max = BUBBLE_TEXT_MAX_WIDTH)
                .clip(shape)
                .background(bubbleColor)
                .then(clicks)
                .padding(start = if (item.mine) 12.dp else 12.dp + BUBBLE_TAIL_WIDTH, top = 9.dp, end = if (item.mine) 12.dp + BUBBLE_TAIL_WIDTH else 12.dp, bottom = 9.dp),
        ) {
            when (m.type) {
                "file" -> FileBody(m)
                "audio" -> AudioBody(m, item.mine, playing)
                "call" -> CallBody(m, item.mine, selfId, contentColor)
                else -> {
                    val links = remember(m.content) {
                        runCatching { TextLinks.find(TextContent.parse(ProtocolJson.parseToJsonElement(m.content)).text) }.getOrDefault(emptyList())
                    }
                    val md = remember(m.content) { markdownOf(m) }
                    FoldableBody(expanded, if (item.mine) colors.accent else colors.surface, onExpand) {
                        MessageTextBody(m, item, md, links, hit, textSel, false, colors, contentColor, context, mdHit)
                    }
                }
            }
        }
    }
}

/**
 * Clips a tall body to FOLD_FADE with a fade and a toggle below it; taps on the toggle report the
 * new state with the measured full height and the limit.
 */
@Composable
private fun FoldableBody(expanded: Boolean, fadeColor: Color, onToggle: (Boolean, Int, Int) -> Unit, content: @Composable () -> Unit) {
    val colors = LocalImColors.current
    val density = LocalDensity.current
    val limitPx = with(density) { FOLD_LIMIT.roundToPx() }
    val fadePx = with(density) { FOLD_FADE.roundToPx() }
    val probe = remember { FoldProbe() }
    Layout(
        content = {
            Box(Modifier.layout(FoldableBodyLambda0(limitPx, fadePx, probe, expanded))) { content() }
            Box(Modifier.background(Brush.verticalGradient(listOf(fadeColor.copy(alpha = 0f), fadeColor))))
            Box(Modifier.clickable(onClick = FoldableBodyLambda1(onToggle, expanded, probe, limitPx)).padding(top = 6.dp)) {
                Text(if (expanded) "收起" else "展开全文", color = colors.link, style = ImType.note)
            }
        },
        measurePolicy = FoldableBodyMeasurePolicy(limitPx, fadePx, probe, expanded),
    )
}

/**
 * A video message: its thumbnail with a play mark and duration, and the upload progress while it
 * is being sent.
 */
@Composable
internal fun VideoBubble(
    message: Message,
    isCompact: Boolean,
    modifier: Modifier,
    state: NetImageState,
    isSending: Boolean,
    flow: StateFlow<Map<Long, Float>>,
    onClick: () -> Unit,
) {
    val file = remember(message.content) {
        runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull() ?: FileContent()
    }
    val video = file.video ?: VideoInfo()
    val size = ChatRecords.thumbSize(video.width, video.height, if (isCompact) 120 else 160)
    val progress by flow.collectAsState()
    Box(
        Modifier
            .size(size.width.dp, size.height.dp)
            .clip(RoundedCornerShape(BUBBLE_RADIUS))
            .background(Color.Black)
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        val thumbUrl = video.thumbUrl
        val local = message.localPath.takeIf { it.isNotEmpty() }?.let { java.io.File("$it.thumb.jpg") }?.takeIf { it.isFile }
        if (local != null || thumbUrl.isNotEmpty()) {
            NetImage(local ?: AttachmentImage(thumbUrl), "视频", Modifier.matchParentSize(), state = state)
        }
        val sent = progress[message.localId]
        if (isSending && sent != null) {
            Text("${(sent * 100).toInt()}%", color = Color.White, style = ImType.note)
        } else if (thumbUrl.isEmpty() || !state.failed) {
            ImIcon(R.drawable.ic_play_circle, Color.White, 36.dp)
        }
        if (video.durationMs > 0L) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 6.dp, bottom = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                Text(OrgTree.duration(video.durationMs), color = Color.White, style = ImType.meta)
            }
        }
    }
}

/**
 * Runs a text-selection menu action. Select-all widens the range; copy and forward of a partial
 * selection hand the selected slice of the raw text to [onSelected]; anything else goes to
 * [onAction] for the whole message. [visible] is cleared for every action but select-all.
 */
internal fun textSelectionAction(
    action: MenuAction,
    state: TextSelectState,
    fallback: TextSelection.Range,
    text: String,
    onSelected: (MenuAction, String) -> Unit,
    message: Message,
    hit: LinkHit,
    onAction: (MenuAction) -> Unit,
    visible: MutableState<*>,
) {
    // A range already held in the selection state takes precedence over the range captured
    // when this handler was built.
    val range = state.range ?: fallback
    if (action == MenuAction.MULTI_SELECT) {
        // Select-all only widens the stored range to the whole display text, for example 0
        // to 12 for a 12-character text; no callback is invoked and the visible state is
        // kept.
        state.range = TextSelection.Range(0, text.length)
    } else {
        // isAll is computed before the visible state is cleared, and every non-select-all action
        // clears it.
        val all = TextSelection.isAll(text, range)
        (visible as MutableState<Any?>).value = null
        // Copy and forward on a partial selection send only the selected slice. A full
        // selection and every other action go to onAction without text.
        if (!all && (action == MenuAction.COPY || action == MenuAction.FORWARD)) {
            // The text is re-read from the message's JSON content, and display offsets are
            // later mapped into it; any parse failure yields an empty string.
            val raw = runCatching {
                TextContent.parse(ProtocolJson.parseToJsonElement(message.content)).text
            }.getOrDefault("")
            val toRaw = hit.toRaw
            // Clamping keeps substring in bounds. With raw length 10 and mapped offsets 3
            // and 14, the slice is 3 to 10. A mapped start of 12 makes both ends 10, and
            // an empty raw text gives an empty slice.
            val start = toRaw(range.start).coerceIn(0, raw.length)
            val end = toRaw(range.end).coerceIn(start, raw.length)
            onSelected(action, raw.substring(start, end))
        } else {
            onAction(action)
        }
    }
}
