/*
 * The bottom of a conversation: the quote strip, the text field (or the hold-to-talk button in
 * voice mode), the emoji and more buttons, and the panel below them. The panel takes the keyboard's
 * height and shows either the emoji pages (emoji and stickers) or the grid of attachment actions.
 * Typing "@" in a group opens the member picker, "#" at a word start opens the quick phrases. The
 * draft is restored from the conversation and saved when the screen stops.
 */
package im.app.ui.chat

import im.core.presentation.OrgTree
import androidx.lifecycle.viewModelScope
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.layout.layout
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.ImApplication
import im.app.media.AudioRecorder
import im.app.call.rememberCallStarter
import im.app.ui.components.ActionSheet
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.ImIcon
import im.app.ui.components.InputSheet
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.SearchField
import im.app.ui.components.SheetAction
import im.app.ui.media.MediaPickRequest
import im.app.ui.theme.EmojiTransformation
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.EmojiFaces
import im.core.presentation.EmojiInput
import im.core.presentation.HoldToTalk
import im.core.presentation.MentionCandidates
import im.core.presentation.MentionText
import im.core.presentation.QuickPhrases
import im.core.protocol.ServerSticker
import kotlinx.coroutines.launch
import java.io.File
import kotlin.jvm.internal.Ref

/** The panel height used before the keyboard has been measured. */
val MIN_KEYBOARD_HEIGHT = 240.dp

/** How far the input method overlaps the bottom of the window, in pixels. */
fun imeOverlapPx(view: View): Int {
    val insets = ViewCompat.getRootWindowInsets(view) ?: return 0
    val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
    val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
    return (ime - nav).coerceAtLeast(0)
}

/** Records the keyboard's height whenever it is open at least [minPx] tall. */
class ChatInputBarAction2(
    private val view: View,
    private val minPx: Int,
    private val height: MutableState<Int>,
) : android.view.ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val overlap = imeOverlapPx(view)
        if (overlap >= minPx) height.value = overlap
    }
}

/** Saves the draft when the screen stops (ChatInputBarLambda8 kind 0). */
internal typealias ChatInputBarAction8 = ChatInputBarLambda8

/**
 * The chat input area. [hasConv] gates the draft restore, [peerId] and [callable] are the call
 * target, [onLocation] opens the location choice, [openDrive] and [onOpenHistory] add their
 * entries to the more panel when given.
 */
@Composable
fun ChatInputBar(
    vm: ChatViewModel,
    hasConv: Boolean,
    peerId: Long,
    isGroup: Boolean,
    callable: Boolean,
    onLocation: () -> Unit,
    openDrive: (() -> Unit)?,
    onOpenHistory: (() -> Unit)?,
    openQuickPhrases: (() -> Unit)? = null,
) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val field = remember { mutableStateOf<TextFieldValue?>(null) }
    val mentions = remember { mutableStateOf(MentionText("")) }
    val voiceMode = remember { mutableStateOf(false) }
    val panel = remember { mutableStateOf(InputPanel.NONE) }
    val focused = remember { mutableStateOf(false) }
    val keepSpace = remember { mutableStateOf(false) }
    val refocus = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    val hashAt = remember { mutableIntStateOf(-1) }
    val emojiTab = remember { mutableStateOf(EmojiTab.DEFAULT) }
    val minKeyboardPx = with(density) { MIN_KEYBOARD_HEIGHT.roundToPx() }
    val keyboardHeight = remember { mutableStateOf(minKeyboardPx) }
    val focus = remember { FocusRequester() }
    val quote by vm.quote.collectAsStateWithLifecycle()
    val refill = vm.refill.collectAsStateWithLifecycle()
    val mentionRequest = vm.mentionRequest.collectAsStateWithLifecycle()
    val collapse = vm.collapseInput.collectAsStateWithLifecycle()

    LaunchedEffect(hasConv) { initDraftField(hasConv, vm, field, mentions as MutableState<MentionText?>) }
    LaunchedEffect(refill.value) { chatInputBarRefill(refill as MutableState<MentionText?>, vm, field, mentions, voiceMode) }
    LaunchedEffect(mentionRequest.value) {
        chatInputBarMention(mentionRequest as MutableState<MentionCandidates.Candidate?>, vm, field, mentions, voiceMode, panel, refocus)
    }
    LaunchedEffect(collapse.value) { collapseInputPanel(focusManager, keyboard, collapse, panel) }
    LaunchedEffect(refocus.value) { refocusInput(refocus, focus, keyboard) }
    LaunchedEffect(focused.value, panel.value) { updateInputExpanded(vm, focused, panel) }
    LaunchedEffect(panel.value) { chatInputBarCameraCheck(context, panel) }
    // The draft is saved when the screen stops.
    DisposableEffect(lifecycleOwner, vm) {
        val observer = ChatInputBarAction8(0, field, vm)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The keyboard's height sizes the panel; once the keyboard is up the reserved space is given
    // back.
    DisposableEffect(view) {
        val height = ChatInputBarAction2(view, minKeyboardPx, keyboardHeight)
        val shown = ChatInputBarLambda2(view, minKeyboardPx, keepSpace)
        view.viewTreeObserver.addOnGlobalLayoutListener(height)
        view.viewTreeObserver.addOnGlobalLayoutListener(shown)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(height)
            view.viewTreeObserver.removeOnGlobalLayoutListener(shown)
        }
    }

    val text = field.value?.text.orEmpty()
    val canSend = text.isNotBlank()
    val send: () -> Unit = {
        val typed = field.value?.text.orEmpty()
        if (vm.send(mentions.value.copy(text = typed))) {
            field.value = TextFieldValue("")
            mentions.value = MentionText("")
            vm.account.scope.launch { clearDraft(vm) }
        }
    }
    // Deletes one character, or the whole emoji code or mention before the caret.
    val backspace = remember {
        val ref = Ref.ObjectRef<() -> Unit>()
        ref.element = { deleteBeforeCaret(field as MutableState<Any?>, mentions as MutableState<Any?>) }
        ChatInputBarLambda39(ref, 0)
    }

    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Divider()
        quote?.let { q ->
            Row(
                Modifier.fillMaxWidth().padding(start = PAGE_GUTTER, top = 8.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${q.senderName}：${q.text}",
                    modifier = Modifier.weight(1f),
                    color = colors.text3,
                    style = ImType.note,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Box(Modifier.size(32.dp).clickable(onClickLabel = "取消引用", onClick = ChatInputBarLambda31(vm, 0)), contentAlignment = Alignment.Center) {
                    ImIcon(R.drawable.ic_close, colors.text3, 16.dp)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            InputIcon(if (voiceMode.value) R.drawable.ic_keyboard else R.drawable.ic_mic, if (voiceMode.value) "键盘" else "语音") {
                if (voiceMode.value) {
                    voiceMode.value = false
                    refocus.value = true
                } else {
                    focusManager.clearFocus()
                    panel.value = InputPanel.NONE
                    voiceMode.value = true
                }
            }
            if (voiceMode.value) {
                HoldToTalkButton(
                    Modifier.weight(1f),
                    { file, ms -> val ref = vm.quote.value?.seq ?: 0; vm.quote.value = null; vm.sendAudio(file, ms, ref) },
                    ChatInputBarLambda31(vm, 1),
                    ChatInputBarLambda31(vm, 2),
                )
            } else key(isGroup) {
                // The field keeps the edit handler it was first given, so it is built again once the group flag is known.
                BasicTextField(
                    value = field.value ?: TextFieldValue(""),
                    onValueChange = ChatInputBarOnValueChange(isGroup, vm, focusManager, field, mentions, picking, hashAt),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp, max = 120.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(colors.surfaceSoft)
                        .padding(horizontal = 10.dp, vertical = 9.dp)
                        .focusRequester(focus)
                        .onFocusChanged(ChatInputBarLambda37(focused as MutableState<Any?>, panel as MutableState<Any?>, keepSpace as MutableState<Any?>, 0)),
                    textStyle = ImType.input.copy(color = colors.text),
                    cursorBrush = SolidColor(colors.accent),
                    visualTransformation = EmojiTransformation,
                )
            }
            InputIcon(R.drawable.ic_favorite, "表情") {
                if (panel.value == InputPanel.EMOJI) {
                    panel.value = InputPanel.NONE
                    refocus.value = true
                } else {
                    focusManager.clearFocus()
                    voiceMode.value = false
                    panel.value = InputPanel.EMOJI
                }
            }
            if (canSend && !voiceMode.value) {
                Box(
                    Modifier
                        .padding(start = 4.dp)
                        .height(40.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(colors.accent)
                        .clickable(onClick = send)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("发送", color = colors.onAccent, style = ImType.button) }
            } else {
                InputIcon(R.drawable.ic_add_circle, "更多", ChatInputBarLambda40(focusManager, panel as MutableState<Any?>, 0))
            }
        }
        // The area below the input is as tall as the keyboard while a panel is open.
        Box(Modifier.fillMaxWidth().layout(ChatInputBarLambda41(keyboardHeight.value, view, panel, keepSpace))) {
            when (panel.value) {
                InputPanel.EMOJI -> EmojiPanel(
                    with(density) { view.width.toDp() }, emojiTab.value, { emojiTab.value = it }, vm, canSend, backspace,
                    { emoji -> pickEmoji(context, emoji, field, mentions) }, send,
                )
                InputPanel.MORE -> MorePanel(vm, panel, onLocation, openDrive, onOpenHistory, callable || isGroup, peerId)
                else -> Unit
            }
        }
    }

    if (picking.value) {
        MentionPickerSheet(vm, { picking.value = false; refocus.value = true }) { candidate ->
            picking.value = false
            vm.mentionRequest.value = candidate
        }
    }
    if (hashAt.intValue >= 0) {
        val at = hashAt.intValue
        QuickPhraseSheet(
            vm.account.quickPhrases,
            onPick = { phrase -> chatInputBarReplaceHash(at, vm, field as MutableState<Any?>, mentions as MutableState<Any?>, phrase, true) },
            onClose = {
                hashAt.intValue = -1
                refocus.value = true
            },
            onManage = openQuickPhrases,
        )
    }
}

/** Inserts [emoji] at the caret and moves it to the front of the recently used emoji. */
private fun pickEmoji(context: Context, emoji: String, field: MutableState<TextFieldValue?>, mentions: MutableState<MentionText>) {
    val prefs = context.getSharedPreferences("im_emoji", Context.MODE_PRIVATE)
    val recents = EmojiInput.recentOf(prefs.getString("recent", "").orEmpty().split('\n'))
    val updated = (listOf(emoji) + recents).filter { it in EmojiInput.known }.distinct().take(8)
    prefs.edit().putString("recent", updated.joinToString("\n")).apply()
    val old = field.value ?: TextFieldValue()
    val (mention, cursor) = EmojiInput.insert(mentions.value.copy(text = old.text), old.selection.start, old.selection.end, emoji)
    mentions.value = mention
    field.value = TextFieldValue(mention.text, TextRange(cursor))
}

/**
 * Replaces the "#" typed at [index] with a picked quick phrase, or, with [replaceHash] false,
 * inserts the phrase after it; the caret ends after the phrase.
 */
internal fun chatInputBarReplaceHash(
    index: Int,
    vm: ChatViewModel,
    field: MutableState<Any?>,
    mentions: MutableState<Any?>,
    phrase: String,
    replaceHash: Boolean,
) {
    val old = (field.value as TextFieldValue?) ?: TextFieldValue("")
    val text = old.text
    val at = index.coerceIn(0, text.length)
    val hashHere = at < text.length && text[at] == '#'
    val end = if (replaceHash && hashHere) at + 1 else if (hashHere) at + 1 else at
    val start = if (replaceHash && hashHere) at else end
    val next = text.substring(0, start) + phrase + text.substring(end)
    val current = (mentions.value as MentionText?) ?: MentionText(text)
    val (mention, _) = EmojiInput.insert(current.copy(text = text), start, end, phrase)
    mentions.value = mention
    field.value = TextFieldValue(next, TextRange(start + phrase.length))
}

@Composable
private fun InputIcon(icon: Int, label: String, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).clickable(onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { ImIcon(icon, colors.text2, 26.dp) }
}

/** The grid of attachment actions shown under the input. */
@Composable
private fun MorePanel(
    vm: ChatViewModel,
    panel: MutableState<InputPanel>,
    onLocation: () -> Unit,
    openDrive: (() -> Unit)?,
    onOpenHistory: (() -> Unit)?,
    callable: Boolean,
    peerId: Long,
) {
    // The call starter asks for its permissions from here, so the panel stays open until the call screen shows.
    val startCall = rememberCallStarter(vm.account)
    val choosingCall = remember { mutableStateOf(false) }
    val items = buildList {
        add(Triple(R.drawable.ic_image, "相册", ChatInputBarLambda46(vm, panel, 0)))
        add(Triple(R.drawable.ic_photo_camera, "拍摄", ChatInputBarLambda46(vm, panel, 1)))
        add(Triple(R.drawable.ic_folder, "文件", ChatInputBarLambda46(vm, panel, 2)))
        add(Triple(R.drawable.ic_location_on, "位置", { panel.value = InputPanel.NONE; onLocation() }))
        if (openDrive != null) add(Triple(R.drawable.ic_drive_file_move, "云盘", { panel.value = InputPanel.NONE; openDrive() }))
        if (onOpenHistory != null) add(Triple(R.drawable.ic_history, "聊天记录", { panel.value = InputPanel.NONE; onOpenHistory() }))
        if (callable) add(Triple(R.drawable.ic_call, "音视频通话", { choosingCall.value = true }))
    }
    LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxSize().padding(12.dp)) {
        items(items) { (icon, label, onClick) -> PanelItem(icon, label, onClick) }
    }
    if (choosingCall.value) {
        ActionSheet({ choosingCall.value = false }, listOf(
            SheetAction("语音通话") { startCall(vm.cid, peerId, "audio") },
            SheetAction("视频通话") { startCall(vm.cid, peerId, "video") },
        ))
    }
}

/** One tile of the more panel: an icon on a rounded square with its label under it. */
@Composable
fun PanelItem(icon: Int, label: String, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Column(
        Modifier.padding(vertical = 8.dp).clickable(onClickLabel = label, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)).background(colors.surfaceSoft),
            contentAlignment = Alignment.Center,
        ) { ImIcon(icon, colors.text2, 28.dp) }
        Text(label, modifier = Modifier.padding(top = 6.dp), color = colors.text3, style = ImType.note)
    }
}

/**
 * The emoji panel: the page of the current tab over a tab strip. The default page inserts
 * emoji, the sticker page sends stickers.
 */
@Composable
fun EmojiPanel(
    width: Dp,
    tab: EmojiTab,
    onTab: (EmojiTab) -> Unit,
    vm: ChatViewModel,
    canSend: Boolean,
    backspace: ChatInputBarLambda39,
    onEmoji: (String) -> Unit,
    onSend: () -> Unit,
) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                EmojiTab.DEFAULT -> DefaultEmojiPage(canSend, backspace, onEmoji, onSend)
                EmojiTab.STICKERS -> StickerPage(vm)
            }
        }
        Divider()
        Row(Modifier.fillMaxWidth().height(44.dp).background(colors.surfaceSoft), verticalAlignment = Alignment.CenterVertically) {
            EmojiTabButton(R.drawable.ic_favorite, "表情", { onTab(EmojiTab.DEFAULT) }, tab == EmojiTab.DEFAULT)
            EmojiTabButton(R.drawable.ic_star, "我的表情", { onTab(EmojiTab.STICKERS) }, tab == EmojiTab.STICKERS)
        }
    }
}

/** A tab of the emoji panel; the selected one is shaded. */
@Composable
fun EmojiTabButton(icon: Int, label: String, onClick: () -> Unit, selected: Boolean) {
    val colors = LocalImColors.current
    Box(
        Modifier
            .width(56.dp)
            .height(44.dp)
            .background(if (selected) colors.surface else colors.surfaceSoft)
            .clickable(onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { ImIcon(icon, colors.text2, 22.dp) }
}

/** Recently used emoji, then all of them, with delete and send keys over the grid. */
@Composable
fun DefaultEmojiPage(canSend: Boolean, backspace: ChatInputBarLambda39, onEmoji: (String) -> Unit, onSend: () -> Unit) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val recents = remember {
        EmojiInput.recentOf(
            context.getSharedPreferences("im_emoji", Context.MODE_PRIVATE).getString("recent", "").orEmpty().split('\n'),
        )
    }
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(GridCells.Fixed(8), Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
            if (recents.isNotEmpty()) {
                item("h:recent", { GridItemSpan(maxLineSpan) }, content = recentEmojiTitle)
                items(recents.size, { "r:${recents[it]}" }) { index -> EmojiCell(recents[index], onEmoji) }
            }
            item("h:all", { GridItemSpan(maxLineSpan) }, content = allEmojiTitle)
            items(EmojiInput.ALL.size, { EmojiInput.ALL[it] }) { index -> EmojiCell(EmojiInput.ALL[index], onEmoji) }
        }
        Row(Modifier.align(Alignment.BottomEnd).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier.size(56.dp, 40.dp).clip(RoundedCornerShape(6.dp)).background(colors.surface).clickable(onClickLabel = "删除", onClick = backspace),
                contentAlignment = Alignment.Center,
            ) { ImIcon(R.drawable.ic_arrow_back, colors.text2, 20.dp) }
            Box(
                Modifier.size(56.dp, 40.dp).clip(RoundedCornerShape(6.dp)).background(if (canSend) colors.accent else colors.fillMute)
                    .clickable(enabled = canSend, onClick = onSend),
                contentAlignment = Alignment.Center,
            ) { Text("发送", color = if (canSend) colors.onAccent else colors.text4, style = ImType.label) }
        }
    }
}

/** A section title of the emoji grid. */
@Composable
fun EmojiSectionTitle(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 8.dp), color = LocalImColors.current.text3, style = ImType.note)
}

/** One emoji of the grid: a tap inserts it, a long press shows it enlarged. */
@Composable
fun EmojiCell(e: String, insert: (String) -> Unit) {
    val preview = remember { mutableStateOf(false) }
    val pick = remember { mutableStateOf(insert) }
    pick.value = insert
    Box(
        Modifier.aspectRatio(1f).pointerInput(e) { emojiCellTapGestures(preview, e, pick) },
        contentAlignment = Alignment.Center,
    ) {
        Text(EmojiFaces.display(e).text, style = ImType.title, textAlign = TextAlign.Center)
        if (preview.value) {
            Popup(alignment = Alignment.BottomCenter) { EmojiPreview(e) }
        }
    }
}

/** The enlarged emoji shown while a cell is held. */
@Composable
fun EmojiPreview(e: String) {
    val colors = LocalImColors.current
    Box(
        Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(colors.surface).border(1.dp, colors.border, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) { Text(EmojiFaces.display(e).text, style = ImType.display) }
}

/**
 * The user's stickers: the add button, then each sticker. A tap sends it; a long press offers
 * moving it to the front or deleting it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StickerPage(vm: ChatViewModel) {
    val colors = LocalImColors.current
    val sync = vm.account.stickers
    val items by sync.items.collectAsStateWithLifecycle()
    val acting = remember { mutableStateOf<ServerSticker?>(null) }
    LaunchedEffect(sync) { StickerRequestSync(sync).invoke(this) }
    val list = items.orEmpty()
    LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxSize().padding(8.dp)) {
        item("add") {
            Box(
                Modifier.aspectRatio(1f).padding(6.dp).clip(RoundedCornerShape(6.dp)).border(1.dp, colors.border, RoundedCornerShape(6.dp))
                    .clickable(onClickLabel = "添加表情", onClick = ChatInputBarLambda31(vm, 3)),
                contentAlignment = Alignment.Center,
            ) { ImIcon(R.drawable.ic_add, colors.text3, 28.dp) }
        }
        items(list.size, key = StickerPageItemKey({ it: ServerSticker -> it.stickerId }, list, 0), contentType = StickerPageItemType(list, 0)) { index ->
            val sticker = list[index]
            AsyncImage(
                sticker.thumbUrl.ifEmpty { sticker.url },
                "表情",
                Modifier.aspectRatio(1f).padding(6.dp).combinedClickable(
                    onClick = { vm.account.sendChain.launch(vm.cid, null) { vm.sendSticker(sticker) } },
                    onLongClick = { acting.value = sticker },
                ),
            )
        }
    }
    acting.value?.let { sticker ->
        ActionSheet(
            { acting.value = null },
            listOf(
                SheetAction("移到最前") { vm.viewModelScope.launch { vm.runTopSticker(sticker.stickerId) } },
                SheetAction("删除", true) { vm.viewModelScope.launch { vm.stickerCall { ChatViewModelAcceptFriend(vm, sticker.stickerId, 1).run() as String? } } },
            ),
        )
    }
}

/**
 * Records while pressed: releasing sends the voice through [onAudio], sliding up arms cancelling,
 * a hold under a second calls [onTooShort], and a recorder that cannot start calls [onError]. The
 * microphone permission is asked for first.
 */
@Composable
fun HoldToTalkButton(modifier: Modifier, onAudio: (File, Long) -> Unit, onTooShort: () -> Unit, onError: () -> Unit) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val density = LocalDensity.current
    val app = context.applicationContext as ImApplication
    val recorder = remember { AudioRecorder(context.applicationContext) }
    val talk = remember { HoldToTalk(with(density) { 80.dp.toPx() }) }
    val phase = remember { mutableStateOf(HoldToTalk.Phase.IDLE) }
    val now = remember { mutableLongStateOf(0L) }
    val granted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) granted.value = true else ToastSink.setValue("需要麦克风权限才能发送语音")
    }
    DisposableEffect(recorder) { onDispose { RecorderDisposable(recorder).dispose() } }
    LaunchedEffect(phase.value) { holdToTalkTicker(talk, phase, now, recorder, onTooShort, onAudio) }
    val recording = phase.value != HoldToTalk.Phase.IDLE
    Box(
        modifier
            .height(40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (recording) colors.fillMute else colors.surfaceSoft)
            .then(
                if (granted.value) {
                    Modifier.pointerInput(talk) { holdToTalkGestures(app, recorder, onError, talk, phase, onTooShort, onAudio) }
                } else {
                    Modifier.clickable { ask.launch(Manifest.permission.RECORD_AUDIO) }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (recording) "松开 发送" else "按住 说话", color = colors.text, style = ImType.label)
    }
    if (recording) {
        Popup(alignment = Alignment.Center) { HoldToTalkContent(density, colors, talk, phase, now) }
    }
}

/** Ends a hold-to-talk take: the voice goes to [onAudio], a too short one to [onTooShort]. */
internal fun finishHoldToTalkButton(
    talk: HoldToTalk,
    recorder: AudioRecorder,
    onTooShort: () -> Unit,
    phase: MutableState<HoldToTalk.Phase>,
    onAudio: (File, Long) -> Unit,
    outcome: HoldToTalk.Outcome,
) {
    talk.phase = HoldToTalk.Phase.IDLE
    phase.value = HoldToTalk.Phase.IDLE
    when (outcome) {
        is HoldToTalk.Outcome.Send -> recorder.stop(true)?.let { onAudio(it, outcome.durationMs) }
        is HoldToTalk.Outcome.TooShort -> {
            recorder.stop(false)
            onTooShort()
        }
        else -> recorder.stop(false)
    }
}

/** Stops the recorder when the button leaves the screen (kind 0) or discards the take (kind 1). */
internal fun HoldToTalkButtonOnDispose(recorder: AudioRecorder, kind: Int) = RecorderDisposable(recorder)

/** Picks a member to mention, filtered by a search field. */
@Composable
fun MentionPickerSheet(vm: ChatViewModel, onDismiss: () -> Unit, onPick: (MentionCandidates.Candidate) -> Unit) {
    val colors = LocalImColors.current
    val query = remember { mutableStateOf("") }
    val candidates = remember { mutableStateOf<List<MentionCandidates.Candidate>>(emptyList()) }
    LaunchedEffect(query.value) { MentionCandidatesLoader(vm, query, candidates).invoke(this) }
    ImBottomSheet(onDismiss) { sheet ->
        Text("选择提醒的人", Modifier.fillMaxWidth().padding(vertical = 14.dp), color = colors.text, style = ImType.head, textAlign = TextAlign.Center)
        SearchField(query.value, { query.value = it }, "搜索", Modifier.padding(horizontal = PAGE_GUTTER))
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(candidates.value, { it.userId }) { candidate ->
                Text(
                    candidate.name,
                    Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable { sheet.dismiss { onPick(candidate) } }
                        .padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
                    color = colors.text,
                    style = ImType.panel,
                )
            }
        }
    }
}

/**
 * The quick phrases to insert. A phrase can be added, edited or removed here; picking one closes
 * the sheet and hands it to [onPick].
 */
@Composable
fun QuickPhraseSheet(
    repo: QuickPhraseRepo,
    onAdd: () -> Unit = {},
    onPick: (String) -> Unit,
    onEdit: (String) -> Unit = {},
    onClose: () -> Unit,
    onDelete: () -> Unit = {},
    onManage: (() -> Unit)? = null,
) {
    val colors = LocalImColors.current
    val items by repo.items.collectAsStateWithLifecycle()
    val adding = remember { mutableStateOf(false) }
    LaunchedEffect(repo) { quickPhraseSheetLoad(repo) }
    ImBottomSheet(onClose) { sheet ->
        Row(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("常用语", Modifier.weight(1f), color = colors.text, style = ImType.head)
            Text("添加", Modifier.clickable {
                adding.value = true
                onAdd()
            }, color = colors.link, style = ImType.label)
        }
        Divider()
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            val list = items.orEmpty()
            items(list.size) { index ->
                val phrase = list[index]
                Text(
                    phrase,
                    Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable(onClick = QuickPhraseSheetPick(sheet, onClose, onPick, phrase, 0))
                        .padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
                    color = colors.text,
                    style = ImType.panel,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Divider()
            }
        }
        // The manage row appears only when onManage is given; the sheet closes before the page opens.
        if (onManage != null) {
            Text(
                "管理常用语",
                Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable { sheet.dismiss(onManage) }
                    .padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
                color = colors.text2,
                style = ImType.body,
            )
        }
    }
    if (adding.value) {
        InputSheet(
            "添加常用语", "", { adding.value = false },
            { text -> repo.update { it + text.trim() } },
            "输入常用语", { QuickPhrases.error(it) == null }, false, error = { QuickPhrases.error(it) },
        )
    }
}

/** 删除键：删除选区，或删除光标前的整个表情 / 一个字符；state1 holds the field, state the MentionText. */
internal fun deleteBeforeCaret(state1: MutableState<Any?>, state: MutableState<Any?>) {
    val tf: TextFieldValue = state1.value as TextFieldValue? ?: TextFieldValue()
    val start = tf.selection.start
    val end = tf.selection.end
    val mt = state.value as MentionText
    val (newMt, newCaret) =
        if (tf.selection.collapsed) {
            // The MentionText is copied with the field's current text so both agree before
            // the edit.
            val copied = mt.copy(
                tf.annotatedString.text
            )
            val text = copied.text
            // The caret is clamped to the text length; at 0 there is nothing to delete,
            // and the text and caret stay as they are.
            val caret = start.coerceIn(0, text.length)
            if (caret == 0) {
                Pair(copied, 0)
            } else {
                // After a ']', the last emoji found before the caret is removed whole if
                // it ends exactly at the caret; otherwise one code point is removed, so
                // for "ab" with caret 2, from is 1.
                val from = (
                    if (caret > 0 && caret <= text.length && text[caret - 1] == ']') {
                        EmojiFaces.find(text.substring(0, caret))
                            .lastOrNull()?.takeIf { it.end == caret }?.start ?: -1
                    } else -1
                    )
                    .takeIf { it >= 0 } ?: text.offsetByCodePoints(caret, -1)
                // OrgTree.onTextChanged gets the shortened text and from as the new caret,
                // and returns the pair of MentionText and caret.
                OrgTree.onTextChanged(copied, text.removeRange(from, caret), from)
            }
        } else {
            // A non-empty selection is replaced by an empty insert over start until end.
            EmojiInput.insert(
                mt.copy(tf.annotatedString.text), start, end, ""
            )
        }
    // The MentionText is stored first, then the field is rebuilt from its text with the
    // caret collapsed at newCaret.
    state.value = newMt
    state1.value = TextFieldValue(
        text = newMt.text,
        selection = TextRange(newCaret, newCaret),
    )
}
