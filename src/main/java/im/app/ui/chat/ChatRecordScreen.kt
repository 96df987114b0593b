/*
 * Renders a forwarded chat record as a read-only conversation list. ChatRecordScreen loads the
 * record for a ChatRecordRef through loadChatRecord and hands it to RecordList. RecordList draws
 * one row per item, with an optional DateLine above it, and passes each item's bubble to ItemBody
 * according to the kind that ChatRecords.kindOf reports. ItemBody reports taps only through
 * callbacks. RecordList turns them into media, link, file, map, card or audio actions, and it
 * keeps the shared state: the copy-menu text, the location waiting on the map gate, and the audio
 * owner id. Opening a nested record appends the item's index to the ref's path, which
 * loadChatRecord then walks back down.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.AttachmentImage
import im.app.ui.announce.linkedBody
import im.app.ui.components.FileTypeIcon
import im.app.ui.components.ActionSheet
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.LoadingState
import im.app.ui.components.NetImage
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.rememberNetImageState
import im.app.ui.components.stretchOverscroll
import im.app.ui.media.LocalFilePreview
import im.app.ui.theme.Im
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.MessageStatus
import im.core.model.WorkbenchApp
import im.core.presentation.AudioTaps
import im.core.presentation.CardUi
import im.core.presentation.ChatRecords
import im.core.presentation.Favorites
import im.core.presentation.InFlightKeys
import im.core.presentation.Markdown
import im.core.presentation.OrgTree
import im.core.presentation.RecordItemKind
import im.core.protocol.AudioContent
import im.core.protocol.CardContent
import im.core.protocol.ChatRecordContent
import im.core.protocol.ChatRecordItem
import im.core.protocol.FileContent
import im.core.protocol.ImageContent
import im.core.protocol.LocationContent
import im.core.protocol.TextContent
import im.core.protocol.VideoInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import im.core.presentation.CardTap
import im.core.presentation.CardButton
import im.app.ui.media.FilePreviewArgs
import im.app.ui.components.SheetAction
import im.app.ui.components.Avatar

/**
 * Supplies ChatRecordNav for media viewing and nested-record navigation. It defaults to null and
 * RecordList calls it with ?., so without a provider those taps do nothing.
 */
val LocalChatRecordNav = staticCompositionLocalOf<ChatRecordNav?> { null }

/** Chat-record viewer: shows a loading state, then the record or an empty state. */
@Composable
fun ChatRecordScreen(
    application: ImApplication,
    session: AccountSession,
    ref: ChatRecordRef,
    onBack: () -> Unit,
    openLocation: (LocationContent) -> Unit,
    openWeb: (String) -> Unit,
    openApp: (WorkbenchApp, String?) -> Unit,
) {
    val c = LocalImColors.current
    var content by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<ChatRecordContent?>(null) }
    var loaded by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Runs again whenever ref changes. loaded becomes true even when loadChatRecord returns null,
    // and that is what separates the empty state from the loading state.
    androidx.compose.runtime.LaunchedEffect(ref) {
        content = loadChatRecord(session, ref)
        loaded = true
    }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        val loadedContent = content
        // Only a loaded record with a non-blank title shows it; otherwise the
        // bar always says "聊天记录".
        SecondaryAppBar(content?.title?.takeIf(String::isNotBlank) ?: "聊天记录", onBack)
        when {
            !loaded -> LoadingState()
            // Loaded but null means the anchor row is gone, is not a chat record, or the path no
            // longer leads to one.
            loadedContent == null -> EmptyState(R.drawable.ic_forum, "这份聊天记录已经看不到了")
            else -> RecordList(
                application, session, ref, loadedContent, openLocation, openWeb, openApp,
            )
        }
    }
}

/**
 * An empty text draws only an 8dp gap, so callers can pass the result of recordDateLine straight
 * through. Any other text is centered between two 40dp rules.
 */
@Composable
fun DateLine(text: String) {
    if (text.isEmpty()) {
        Spacer(Modifier.height(8.dp))
        return
    }
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(40.dp).height(1.dp).background(c.border))
        Spacer(Modifier.width(8.dp))
        Text(text, color = c.text3, style = ImType.caption)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.width(40.dp).height(1.dp).background(c.border))
    }
}

/**
 * Draws one record item's bubble by kind and reports every interaction through the callbacks.
 * Content that fails to parse becomes an empty default object instead of throwing, except location
 * and card content, which become null.
 */
@Composable
fun ItemBody(
    item: ChatRecordItem,
    playing: Boolean,
    apps: List<WorkbenchApp>,
    owner: Long,
    onLink: (String) -> Unit,
    onLongPress: (String) -> Unit,
    onMedia: () -> Unit,
    onFile: () -> Unit,
    onAudio: (AudioContent) -> Unit,
    onLocation: (LocationContent) -> Unit,
    onOpenRecord: () -> Unit,
    onCardAction: (CardButton) -> Unit,
) {
    val c = LocalImColors.current
    val kind = remember(item) { ChatRecords.kindOf(item) }
    when (kind) {
        RecordItemKind.TEXT -> {
            // A parse failure yields TextContent(""), so the row still renders, just without text.
            val text = remember(item) {
                runCatching { TextContent.parse(item.content) }.getOrNull() ?: TextContent("")
            }
            val blocks = remember(item) {
                // Only the "markdown" format is parsed into blocks; any other format renders as
                // linked plain text.
                if (text.format == "markdown") Markdown.parse(text.text, emptyList()) else null
            }
            if (blocks != null) {
                // hit records which link lies under the pointer. A click consumes it and opens
                // that link, and a click off any link does nothing. A long press always sends the
                // whole raw text to the copy menu.
                val hit = remember { MdLinkHit() }
                val interaction = remember { MutableInteractionSource() }
                Box(
                    Modifier
                        .onPlaced(BubbleCoordsCallback(hit))
                        .then(hit.observe())
                        .combinedClickable(
                            interactionSource = interaction,
                            indication = null,
                            onLongClick = { onLongPress(text.text) },
                            onClick = TapLinkAction(hit, onLink),
                        ),
                ) {
                    MarkdownBody(blocks, c.text, c.link, c.border, null, hit, onLongPress)
                }
            } else {
                val interaction = remember { MutableInteractionSource() }
                // Link taps reach onLink through the string built by linkedBody. The empty onClick
                // exists only so that a long press can open the copy menu.
                Text(
                    text.text.linkedBody(onLink),
                    Modifier.combinedClickable(
                        interactionSource = interaction,
                        indication = null,
                        onLongClick = { onLongPress(text.text) },
                        onClick = {},
                    ),
                    color = c.text,
                    style = ImType.body,
                )
            }
        }
        RecordItemKind.IMAGE -> {
            // Stickers carry a boolean "sticker" flag in the raw content.
            val sticker = remember(item) {
                val flag = (item.content as? JsonObject)?.get("sticker") as? JsonPrimitive
                // Only a JSON boolean true marks a sticker; a string primitive such as "true" does
                // not count.
                flag != null && !flag.isString && flag.booleanOrNull == true
            }
            val (url, width, height) = remember(item) {
                if (item.type == "image") {
                    val image = runCatching { ImageContent.parse(item.content) }.getOrNull() ?: ImageContent()
                    // Stickers prefer the full url and fall back to thumbUrl, while ordinary
                    // images do the reverse.
                    val shown = if (sticker) image.url.ifEmpty { image.thumbUrl } else image.thumbUrl.ifEmpty { image.url }
                    Triple(shown, image.width, image.height)
                } else {
                    // An IMAGE kind whose type is not "image" is read as a file. Only its url is
                    // used, and 0 x 0 is passed as the dimensions.
                    val file = runCatching { FileContent.parse(item.content) }.getOrNull() ?: FileContent()
                    Triple(file.url, 0, 0)
                }
            }
            // Stickers get a bound of 120 and square corners; other images get a bound of 160 and
            // 6dp corners.
            val size = ChatRecords.thumbSize(width, height, if (sticker) 120 else 160)
            val shape = RoundedCornerShape(if (sticker) 0.dp else 6.dp)
            // An empty url gives NetImage a null model instead of an AttachmentImage with an empty
            // address.
            NetImage(
                url.ifEmpty { null }?.let(::AttachmentImage),
                "图片",
                Modifier.size(size.width.dp, size.height.dp).clip(shape),
                sticker = sticker,
                onClick = onMedia,
            )
        }
        RecordItemKind.VIDEO -> {
            val file = remember(item) {
                runCatching { FileContent.parse(item.content) }.getOrNull() ?: FileContent()
            }
            val video = file.video ?: VideoInfo()
            val size = ChatRecords.thumbSize(video.width, video.height, 160)
            // The tile is tappable only when the video has a url.
            Box(
                Modifier
                    .size(size.width.dp, size.height.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black)
                    .clickable(enabled = file.url.isNotEmpty(), onClick = onMedia),
                contentAlignment = Alignment.Center,
            ) {
                val thumbUrl = video.thumbUrl
                val state = rememberNetImageState(thumbUrl)
                if (thumbUrl.isNotEmpty()) {
                    NetImage(AttachmentImage(thumbUrl), "视频", Modifier.matchParentSize(), state = state)
                }
                // The play icon is hidden only when a thumbnail exists and its load has failed.
                if (thumbUrl.isEmpty() || !state.failed) {
                    ImIcon(R.drawable.ic_play_circle, Color.White, 36.dp)
                }
                // The duration badge appears only for a positive duration.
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
        RecordItemKind.FILE -> {
            val file = remember(item) {
                runCatching { FileContent.parse(item.content) }.getOrNull() ?: FileContent()
            }
            val shape = RoundedCornerShape(BUBBLE_RADIUS)
            // Width is capped by bubbleWidth(BUBBLE_FILE_WIDTH), and the card is tappable only
            // when the file has a url.
            Row(
                Modifier
                    .widthIn(max = bubbleWidth(BUBBLE_FILE_WIDTH))
                    .fillMaxWidth()
                    .clip(shape)
                    .background(c.surface)
                    .border(1.dp, c.border, shape)
                    .clickable(enabled = file.url.isNotEmpty(), onClick = onFile)
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        file.name.ifEmpty { "文件" },
                        color = c.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = ImType.body,
                    )
                    Text(
                        CardUi.format(file.size),
                        Modifier.padding(top = 4.dp),
                        color = c.text4,
                        style = ImType.note,
                    )
                }
                Spacer(Modifier.width(12.dp))
                FileTypeIcon(file.mime, file.name, 40.dp)
            }
        }
        RecordItemKind.AUDIO -> {
            val audio = remember(item) {
                runCatching { AudioContent.parse(item.content) }.getOrNull() ?: AudioContent()
            }
            Row(
                Modifier
                    .width(160.dp)
                    .clip(RoundedCornerShape(ImRadius.small))
                    .background(c.surfaceSoft)
                    .clickable(onClick = { onAudio(audio) })
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ImIcon(if (playing) R.drawable.ic_pause else R.drawable.ic_play_arrow, c.text, 22.dp)
                Spacer(Modifier.width(8.dp))
                // Rounds to the nearest second with a floor of 1. For example, 2400 ms gives (2400
                // + 500) / 1000 = 2, and 0 ms gives 0, which is raised to 1.
                Text(
                    "语音 ${max(1L, (audio.durationMs + 500) / 1000)}″",
                    color = c.text,
                    style = ImType.rowTitle,
                )
            }
        }
        RecordItemKind.LOCATION -> {
            // The bubble is drawn from the item converted by asMessage whether or not the location
            // parses; only a parsed location makes it tappable.
            val message = remember(item) { ChatRecords.asMessage(item) }
            val location = remember(item) {
                runCatching { LocationContent.parse(item.content) }.getOrNull()
            }
            LocationBubble(
                message,
                false,
                Modifier.clickable(enabled = location != null) { location?.let(onLocation) },
            )
        }
        RecordItemKind.CARD -> {
            val card = remember(item) {
                runCatching { CardContent.parse(item.content) }.getOrNull()?.let { Favorites.readOnlyCard(it) }
            }
            // A card that fails to parse, or that readOnlyCard maps to null, shows the
            // unsupported-type text. The matching workbench app is the first one with the same
            // appId, or null.
            if (card != null) {
                CardBubble(card, false, Modifier, onCardAction, owner, app = apps.firstOrNull { it.appId == card.appId })
            } else {
                Text("[不支持的消息类型，请升级]", color = c.text3, style = ImType.body)
            }
        }
        RecordItemKind.CHAT_RECORD -> {
            val record = remember(item) { ChatRecords.parse(item.content) }
            val interaction = remember { MutableInteractionSource() }
            // The card shows a pressed look while the shared interaction source reports a press.
            ChatRecordCard(
                record,
                interaction.collectIsPressedAsState().value,
                Modifier.clickable(interaction, null, onClick = onOpenRecord),
                BUBBLE_FILE_WIDTH,
            )
        }
        RecordItemKind.UNSUPPORTED -> {
            Text("[不支持的消息类型，请升级]", color = c.text3, style = ImType.body)
        }
    }
}

/**
 * Lists the record's items with sender avatar and name, and connects ItemBody's callbacks to
 * screen-level actions and shared state.
 */
@Composable
fun RecordList(
    application: ImApplication,
    session: AccountSession,
    ref: ChatRecordRef,
    content: ChatRecordContent,
    openLocation: (LocationContent) -> Unit,
    openWeb: (String) -> Unit,
    openApp: (WorkbenchApp, String?) -> Unit,
) {
    val c = LocalImColors.current
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val nav = LocalChatRecordNav.current
    val openFile = LocalFilePreview.current
    val audioPlayer = application.graph.audioPlayer
    val media = application.graph.media
    // playing comes from the player shared across the app; isPlaying narrows it to this list's
    // owner and row.
    val playing by audioPlayer.playing.collectAsStateWithLifecycle()
    // Apps are observed per session and start as an empty list, so cards may first render without
    // a matched app.
    val apps by remember(session) {
        session.db.apps.observeAll()
    }.collectAsStateWithLifecycle(emptyList())
    // All items on one calendar day: no date separators.
    val noDates = remember(content) {
        // Example: items at 09:00 and 18:00 on the same day in ChatRecords.ZONE give one distinct
        // date, so no DateLine is drawn at all. An empty item list also counts as a single day.
        content.items
            .map { Instant.ofEpochMilli(it.ts).atZone(ChatRecords.ZONE).toLocalDate() }
            .distinct()
            .size <= 1
    }
    val viewerImages = remember(content) { ChatRecords.viewerImages(content).first }
    // One InFlightKeys instance per list, shared by every audio tap in it.
    val inFlight = remember { InFlightKeys() }
    var menu by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Location waiting for the map permission gate.
    var mapSubtitle by androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf<LocationContent?>(
            null,
        )
    }
    // Both callbacks given to rememberMapGate open the pending location, if any, and then clear
    // it.
    val mapGate =
        rememberMapGate(
            {
                mapSubtitle?.let(openLocation)
                mapSubtitle = null
            },
            {
                mapSubtitle?.let(openLocation)
                mapSubtitle = null
            },
        )
    // Stable negative id derived from the ref; owns this viewer's audio playback.
    val audioOwner = remember(ref) {
        -(abs(ref.toString().hashCode().toLong()) % 1_000_000L * 1000L + 1_000_000_000_000L)
    }
    val audioTaps = remember { AudioTaps() }
    // For example, a hash of 1234567 gives 1234567 % 1_000_000 = 234567; times 1000 plus
    // 1_000_000_000_000 gives 1_000_234_567_000, which is negated. The hash is widened to Long
    // before abs, so even Int.MIN_VALUE stays positive. Leaving composition or getting a new owner
    // stops that owner's playback.
    DisposableEffect(audioOwner) { onDispose { if (audioPlayer.playing.value in audioOwner - content.items.size + 1..audioOwner) audioPlayer.stop() } }

    LazyColumn(
        modifier = Modifier.fillMaxSize().stretchOverscroll(),
    ) {
        itemsIndexed(content.items) { index, item ->
            if (!noDates) {
                // The first item passes null as the previous timestamp; each later item is
                // compared with its predecessor's ts.
                DateLine(recordDateLine(content.items.getOrNull(index - 1)?.ts, item.ts))
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val sender = content.user(item.senderId)
                Avatar(sender?.name.orEmpty(), item.senderId, 36.dp, avatarUrl = sender?.avatar.orEmpty())
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        sender?.name.orEmpty(),
                        style = ImType.meta,
                        color = c.text4,
                        modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
                    )
                    // onMedia passes this item's index in content.items along with viewerImages.
                    // onOpenRecord appends the same index to ref.path, so the nested record loads
                    // through the same anchor.
                    ItemBody(
                        item,
                        playing == audioOwner - index,
                        apps,
                        audioOwner,
                        onLink = openWeb,
                        onLongPress = { menu = it },
                        onMedia = ChatRecordScreenKtRecordList21211131(viewerImages, index, nav, ref),
                        onFile = {
                            val m = ChatRecords.asMessage(item)
                            openFile?.invoke(FilePreviewArgs(m.cid, m.msgSeq, m.senderId, item.ts, m.content, senderName = sender?.name.orEmpty(), inRecord = true))
                        },
                        onAudio = { audio ->
                            ChatRecordScreenKtRecordList21211151(audioOwner, index, audioTaps, audioPlayer, scope, media)(audio.url)
                        },
                        onLocation = { location ->
                            mapSubtitle = location
                            mapGate()
                        },
                        onOpenRecord = { nav?.open?.invoke(ref.copy(path = ref.path + index)) },
                        onCardAction = { action -> openCardAction(action, scope, session, inFlight, apps, openApp, openWeb) },
                    )
                }
            }
        }
    }
    // A non-null menu holds the long-pressed text and shows a copy sheet; dismissing the sheet
    // clears it.
    menu?.let {
        ActionSheet(
            onDismiss = { menu = null },
            actions = listOf(SheetAction("复制", false) { copy(context, it) }),
        )
    }
}

/** A date line before an item on another day than the one before it; "" keeps the small gap. */
private fun recordDateLine(prevTs: Long?, ts: Long): String {
    val day = Instant.ofEpochMilli(ts).atZone(ChatRecords.ZONE).toLocalDate()
    val prevDay = prevTs?.let { Instant.ofEpochMilli(it).atZone(ChatRecords.ZONE).toLocalDate() }
    return if (day == prevDay) "" else ChatRecords.dateRange(day)
}

/**
 * A card button in a record: a link opens as a web page, an app opens once it is known to be
 * visible, and any other kind does nothing in this read-only list.
 */
internal fun openCardAction(
    button: CardButton,
    scope: CoroutineScope,
    session: AccountSession,
    openingApps: InFlightKeys,
    apps: List<WorkbenchApp>,
    openApp: (WorkbenchApp, String?) -> Unit,
    openWeb: (String) -> Unit,
) {
    when (button.tap) {
        CardTap.URL -> openWeb(button.url)
        CardTap.APP -> if (openingApps.keys.add(button.appId)) {
            val open = { appId: Long, path: String -> apps.firstOrNull { it.appId == appId }?.let { openApp(it, path) }; Unit }
            scope.launch { ChatRecordScreenKtRecordList212111812(session, button, open, openingApps)(this) }
        }
        else -> {}
    }
}

/**
 * Loads a chat record of any depth from the local DB by anchor (message or
 * favorite) and path. `null` when the row is gone or no longer a chat record.
 */
suspend fun loadChatRecord(
    session: AccountSession,
    ref: ChatRecordRef,
): ChatRecordContent? {
    // A positive localId takes precedence over favoriteId. A message must be a chat_record in
    // NORMAL status, while a favorite only needs to be a chat_record. When neither id is positive,
    // the result is null.
    val json =
        (
            if (ref.localId > 0) {
                session.db.messages
                    .byLocalId(ref.localId)
                    ?.takeIf { it.type == "chat_record" && it.status == MessageStatus.NORMAL }
                    ?.content
            } else if (ref.favoriteId > 0) {
                session.db.favorites.get(ref.favoriteId)?.takeIf { it.type == "chat_record" }?.content
            } else {
                null
            }
        ) ?: return null
    var record = ChatRecords.parse(json)
    // Each path index selects a nested item that must exist and have type chat_record. For
    // example, path [2, 0] takes item 2 of the top record and then item 0 inside it. An empty path
    // returns the top record.
    for (index in ref.path) {
        val nested = record.items.getOrNull(index)
        if (nested == null || nested.type != "chat_record") {
            return null
        }
        record = ChatRecords.parse(nested.content)
    }
    return record
}
