/*
 * Packs many small callbacks into one Function1 class. Each instance carries up to three captured
 * values and an integer kind, and invoke casts those values and its argument to the types that
 * kind expects before acting. The branches merge saved accounts, navigate, start calendar, drive
 * and identity launches, fill lazy lists and grids, insert emojis, place and draw layout content,
 * build JSON objects and set up a camera preview. Several branches register a listener or observer
 * and return an object built from the pair, while most others return Unit. Every cast is
 * unchecked, so the creator must put each value in the position its kind reads, or invoke throws
 * ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app

import android.content.Context
import android.view.View
import android.view.Window

import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.currentComposer
import androidx.lifecycle.LifecycleObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jk.im.R

import coil3.compose.AsyncImagePainter

import im.app.call.CallActivityControls3
import im.app.locshare.LocationShareManager
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.calendar.CalendarRsvpAction
import im.app.ui.chat.HistoryMembersItemContent
import im.app.ui.chat.EmojiCell
import im.app.ui.chat.recentEmojiTitle
import im.app.ui.chat.allEmojiTitle
import im.app.ui.chat.ChatInputBarAction2
import im.app.ui.chat.ChatInputBarAction8
import im.app.ui.chat.ChatInputBarStickerItems2
import im.app.ui.chat.ChatInputBarStickerItems4
import im.app.ui.chat.ChatScreenAction12
import im.app.ui.chat.ChatViewModel
import im.app.ui.chat.MIN_KEYBOARD_HEIGHT
import im.app.ui.chat.MdLinkHit
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.NetImageLambda2
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.components.NetImageState
import im.app.ui.components.Toasts
import im.app.ui.container.ContainerController
import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.HostFiles
import im.app.ui.container.PickListItemKey
import im.app.ui.container.ScanRequest
import im.app.ui.container.ScanResult
import im.app.ui.container.finishScanOverlay
import im.app.ui.drive.DriveCreateFolder
import im.app.ui.drive.DriveNav
import im.app.ui.drive.DriveNavAction
import im.app.ui.drive.EntryRow
import im.app.ui.drive.NodeIcon
import im.app.ui.drive.Level
import im.app.ui.me.addPersonalIdentity
import im.app.ui.me.saveProfileEdit
import im.app.ui.media.TapOffsetTouchListener
import im.app.ui.media.AlbumListItems3
import im.app.ui.media.Playback
import im.app.ui.theme.ImColors
import im.core.model.AccountIdentities
import im.core.model.AccountIdentity
import im.core.model.CalendarEvent
import im.core.model.Conversation
import im.core.model.User
import im.core.presentation.CardUi
import im.core.presentation.DriveUi
import im.core.presentation.EmojiInput
import im.core.presentation.MentionText
import im.core.presentation.MentionCandidates
import im.core.protocol.DriveNode
import im.core.protocol.DriveSpace
import im.core.model.GroupMember
import im.core.presentation.ViewerImage
import im.core.presentation.WorkStatuses
import im.core.protocol.AssistantAttachment
import im.core.protocol.SignedFile
import im.core.protocol.UploadTokenResp
import im.data.network.ProfileEdit
import im.data.network.SavedAccount
import im.data.network.SavedAccounts
import im.data.network.UserDto

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * Shared one-argument callback; [kind] selects the behaviour and [arg0]..[arg2] hold the captured values.
 */
class OtherAccountsAction(
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val kind: Int,
) : Function1<Any?, Any?> {
    /**
     * Kinds 0 to 28 are matched explicitly, and any other kind falls through to the playback
     * branch at the end.
     */
    override fun invoke(arg: Any?): Any = when (kind) {
        0 -> {
            // Replaces the saved entry for the target's account with one refreshed from identity.
            // If get finds no entry, the original accounts object is returned unchanged.
            val accounts = arg as SavedAccounts
            val target = arg0 as SavedAccount
            val identity = arg1 as AccountIdentity?
            val identities = arg2 as AccountIdentities
            accounts.get(target.accountId)?.let { saved ->
                SavedAccounts(accounts.items.map {
                    // Entries are matched by reference to the element get returned, so only that
                    // exact element is copied and every other element passes through as is.
                    if (it !== saved) return@map it
                    val data = identity?.user
                    // Each field falls back to its stored value. An empty accountPhone keeps the
                    // old phone, a null or empty name keeps the old name, and a null identity or
                    // avatar keeps the old avatar.
                    it.copy(
                        phone = identities.accountPhone.ifEmpty { saved.phone },
                        name = data?.name?.takeIf(String::isNotEmpty) ?: saved.name,
                        avatar = data?.avatar ?: saved.avatar,
                    )
                })
            } ?: accounts
        }
        1 -> {
            val stores = arg1 as AccountViewModelStores
            val session = arg2 as AccountSession
            val source = arg0 as View
            // Returns an AccountNavDisposable built from the view, stores and session with mode 0;
            // this branch registers nothing itself.
            AccountNavDisposable(source, stores, session, 0)
        }
        // The argument is a user id, and the predicate picks the route. For example, id 42 gives
        // app home through the nav controller when the predicate is true, and the route
        // "profile/42" through TapNav when it is false.
        2 -> {
            (arg0 as (Long) -> Boolean)(arg as Long).let { native ->
                if (native) (arg1 as NavHostController).navigateToAppHome(arg)
                else (arg2 as TapNav).open("profile/$arg")
            }
            Unit
        }
        // The migration scan is started for the given string and session before navigation, so the
        // flow screen opens only after the scan has been requested.
        3 -> {
            (arg0 as ImApplication).graph.migrate.startScan(arg as String, arg1 as AccountSession)
            (arg2 as NavHostController).navigate("me/migrate/flow", RoutesLambda(12) as NavOptionsBuilder.() -> Unit)
            Unit
        }
        4 -> {
            val cid = arg as Long
            val manager = arg0 as LocationShareManager
            val live = manager._active.value
            // If a live share already targets this conversation id, the map opens directly.
            // Otherwise, including when no share is active, the id is stored and the arg1 callback
            // runs.
            if (live?.share?.cid == cid) manager.openMap()
            else {
                (arg2 as MutableState<Long?>).value = cid
                (arg1 as () -> Unit)()
            }
            Unit
        }
        5 -> {
            val number = arg as Int
            val images = (arg1 as List<AssistantAttachment>).map {
                // Each attachment's preview path is its locally cached file when that path exists
                // as a regular file. A missing cache entry or a non-file path gives an empty
                // string.
                val local = (arg2 as AssistantViewModel).localImages[it.url]?.let(::File)?.takeIf(File::isFile)?.path.orEmpty()
                ViewerImage(0L, 0L, it.url, localPath = local, name = it.name)
            }
            (arg0 as (List<ViewerImage>, Int) -> Unit)(images, number)
            Unit
        }
        6 -> {
            val value = arg as Int
            val triggered = arg1 as MutableIntState
            // The int state acts as a guard. The value is recorded and the launch started only
            // while the state is 0, so taps that arrive while it is nonzero do nothing.
            if (triggered.intValue == 0) {
                triggered.intValue = value
                val session = arg0 as AccountSession
                val event = arg2 as CalendarEvent
                // The launch runs in the session scope on the main dispatcher and receives the
                // session, event, chosen value and the guard state.
                session.scope.launch(Dispatchers.Main) { CalendarRsvpAction(session, event, value, triggered) }
            }
            Unit
        }
        7 -> {
            val lazyContent = arg as LazyListIntervalContent
            val key = { m: Any? -> (m as GroupMember).userId }
            val list = arg0 as List<*>
            // Adds one lazy row per list entry; the key and content type are derived from the same
            // list, and each row's content also gets the arg1 callback and the arg2 state.
            lazyContent.items(
                list.size,
                ChatInputBarStickerItems2(key, list, 12),
                ChatInputBarStickerItems4(list, 12),
            ) { index -> with(HistoryMembersItemContent(list as List<Any>, arg1 as (Any) -> Unit, arg2 as MutableState<*>, 0)) { Content(index) } }
            Unit
        }
        8 -> {
            val emojiGroups = arg as LazyGridIntervalContent
            val recentEmojis = arg0 as List<*>
            val span = arg1 as LazyGridItemSpanScope.() -> GridItemSpan
            val onPick = arg2 as Function1<*, *>
            // The recent header and its items are added only when recents exist. The "all" header
            // and the full emoji set are always added after them, so recents come first.
            if (recentEmojis.isNotEmpty()) {
                // Header keys h:recent and h:all must stay distinct from each other and from the
                // item keys, because lazy grids reject duplicate keys.
                emojiGroups.item("h:recent", span, content = recentEmojiTitle)
                val recentKey = { e: Any? -> "r:$e" }
                emojiGroups.items(
                    recentEmojis.size,
                    ChatInputBarStickerItems2(recentKey, recentEmojis, 14),
                    contentType = ChatInputBarStickerItems4(recentEmojis, 14),
                    itemContent = { index -> EmojiCell(recentEmojis[index] as String, onPick as (String) -> Unit) },
                )
            }
            emojiGroups.item("h:all", span, content = allEmojiTitle)
            val allEmojis = EmojiInput.ALL
            val allKey = { e: Any? -> e!! }
            emojiGroups.items(
                allEmojis.size,
                ChatInputBarStickerItems2(allKey, allEmojis, 15),
                contentType = ChatInputBarStickerItems4(allEmojis, 9),
                itemContent = { index -> EmojiCell(allEmojis[index], onPick as (String) -> Unit) },
            )
            Unit
        }
        9 -> {
            val emoji = arg as String
            val ctx = arg0 as Context
            // Recents are kept as one newline-joined string in private preferences. A missing
            // value reads as empty, and splitting it yields a single empty entry for recentOf to
            // handle.
            val recents = EmojiInput.recentOf(ctx.getSharedPreferences("im_emoji", Context.MODE_PRIVATE)
                .getString("recent", "").orEmpty().split('\n'))
            // The new emoji goes first, unknown entries are dropped, duplicates keep their first
            // position and the list is cut to 8. Picking an emoji that is already third moves it
            // to the front without growing the list.
            val updated = (listOf(emoji) + recents).filter { it in EmojiInput.known }.distinct().take(8)
            // apply writes asynchronously; the text update below does not wait for the write to
            // finish.
            ctx.getSharedPreferences("im_emoji", Context.MODE_PRIVATE).edit().putString("recent", updated.joinToString("\n")).apply()
            // A null field value counts as an empty TextFieldValue, so the emoji is inserted at
            // offset 0.
            val old = (arg1 as MutableState<TextFieldValue?>).value ?: TextFieldValue()
            // The mention text is first synced to the field's current text. The emoji then
            // replaces the selected start..end range, and insert returns the new mention text and
            // cursor offset.
            val (mention, cursor) = (arg2 as MutableState<MentionText>).value.copy(old.text).let {
                EmojiInput.insert(it, old.selection.start, old.selection.end, emoji)
            }
            (arg2 as MutableState<MentionText>).value = mention
            (arg1 as MutableState<TextFieldValue?>).value = TextFieldValue(mention.text, TextRange(cursor))
            Unit
        }
        10 -> {
            // The minimum keyboard height is converted from dp to pixels with the current density
            // before the layout listener receives it.
            val minSoftKeyboard = with(arg0 as Density) { MIN_KEYBOARD_HEIGHT.roundToPx() }
            val keyboardHeight = arg2 as MutableState<Int>
            val root = arg1 as View
            val listener = ChatInputBarAction2(root, minSoftKeyboard, keyboardHeight)
            root.viewTreeObserver.addOnGlobalLayoutListener(listener)
            // The returned disposable is built from the same root and listener that were just
            // registered.
            object : DisposableEffectResult { override fun dispose() = root.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
        }
        11 -> {
            val state = arg1 as MutableState<*>
            val chatViewModel = arg2 as ChatViewModel
            val observer = ChatInputBarAction8(0, state, chatViewModel)
            val owner = arg0 as LifecycleOwner
            // The observer joins the owner's lifecycle, and the returned disposable holds both the
            // owner and the observer.
            owner.lifecycle.addObserver(observer)
            object : DisposableEffectResult { override fun dispose() = owner.lifecycle.removeObserver(observer) }
        }
        12 -> {
            val lazyContent = arg as LazyListIntervalContent
            val key = ChatScreenAction12(1)
            val list = arg0 as List<*>
            // Uses the same row pattern as kind 7, but with a different key factory, and each
            // row's content receives the bottom-sheet scope and the callback.
            lazyContent.items(
                list.size,
                ChatInputBarStickerItems2(key, list, 16),
                ChatInputBarStickerItems4(list, 15),
            ) { index ->
                val candidate = list[index] as MentionCandidates.Candidate
                Text(
                    candidate.name,
                    Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable { (arg1 as ImBottomSheetScope).dismiss { (arg2 as (MentionCandidates.Candidate) -> Unit)(candidate) } }
                        .padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
                    color = LocalImColors.current.text,
                    style = ImType.panel,
                )
            }
            Unit
        }
        13 -> {
            // Stacks the children vertically. The first placeable goes at the top, the optional
            // inset overlaps the bottom of the first, and the third placeable sits directly below
            // the first.
            val headerInset = arg1 as Placeable?
            (arg as Placeable.PlacementScope).apply {
                val composer = arg0 as Placeable
                composer.place(0, 0)
                // For example, a first child of height 200 and an inset of height 40 put the inset
                // at y 160. A null inset is skipped.
                headerInset?.place(0, composer.height - headerInset.height)
                (arg2 as Placeable).place(0, composer.height)
            }
            Unit
        }
        14 -> {
            (arg as LayoutNodeDrawScope).apply {
                // The content is drawn first so that the bar paints over it.
                drawContent()
                val layoutResult = (arg0 as MdLinkHit.Target).layout
                // The bar appears only when a text layout exists and the boolean state is true.
                if (layoutResult != null && (arg1 as MutableState<Boolean>).value) {
                    val last = layoutResult.multiParagraph.lineCount - 1
                    // With zero lines, last is -1 and nothing is drawn.
                    if (last >= 0) {
                        val top = layoutResult.multiParagraph.getLineTop(last)
                        val height = layoutResult.multiParagraph.getLineBottom(last) - top
                        // The bar is 70% of the last line's height and is centred in it. A line
                        // from top 100 to bottom 140 has height 40, so the bar is 28 tall and
                        // starts at y 106.
                        val barHeight = height * 0.7f
                        val barWidth = 2.dp.toPx()
                        val barGap = 1.dp.toPx()
                        // The bar is placed 1dp to the right of the last line's right edge, is 2dp
                        // wide and uses the arg2 colour.
                        drawRect(
                            color = arg2 as Color,
                            topLeft = Offset(layoutResult.getLineRight(last) + barGap, top + (height - barHeight) / 2f),
                            size = Size(barWidth, barHeight),
                        )
                    }
                }
            }
            Unit
        }
        15 -> {
            val value = arg as TextFieldValue
            (arg2 as MutableState<TextFieldValue>).value = value
            // The new field value is always stored, but the callback fires only when the text
            // differs from the captured arg0, so cursor-only changes report nothing.
            if (value.annotatedString.text != arg0) {
                (arg1 as (String) -> Unit)(value.annotatedString.text)
            }
            Unit
        }
        16 -> {
            // Stores the painter state and sets failed exactly when the state is Error, so a later
            // Loading or Success clears it. The state then goes to the optional listener.
            val state = arg as AsyncImagePainter.State
            (arg2 as MutableState<AsyncImagePainter.State>).value = state
            (arg0 as NetImageState).failed = state is AsyncImagePainter.State.Error
            (arg1 as ((AsyncImagePainter.State) -> Unit)?)?.invoke(state)
            Unit
        }
        17 -> {
            val primaryColor = arg1 as Int?
            val primaryColorDark = arg2 as Int?
            val window = arg0 as Window
            // Returns an AccountNavDisposable built from the window and the two nullable colours
            // with mode 4; the nulls are passed through as they are.
            AccountNavDisposable(window, primaryColor, primaryColorDark, 4)
        }
        18 -> {
            val controller = arg1 as ContainerController
            val state = arg2 as MutableState<*>
            val observer = ChatInputBarAction8(controller, state, 3)
            val registry = arg0 as LifecycleRegistry
            registry.addObserver(observer)
            // Uses the same register-then-return pairing as kind 11, here on a lifecycle registry
            // with the container controller.
            object : DisposableEffectResult { override fun dispose() = registry.removeObserver(observer) }
        }
        19 -> {
            val result = arg0 as UploadTokenResp
            val file = arg1 as HostFiles.Entry
            val preview = arg2 as SignedFile?
            (arg as JsonObjectBuilder).apply {
                put("url", result.fileUrl)
                // The size is read from the local file at this moment, and File.length gives 0
                // when the file does not exist.
                put("size", file.file.length())
                // Without a signed preview, preview_url falls back to the file url and
                // preview_expires_at falls back to 0.
                put("preview_url", preview?.signedUrl ?: result.fileUrl)
                put("preview_expires_at", preview?.expiresAt ?: 0L)
            }
            Unit
        }
        20 -> {
            val account = arg0 as ContainerController
            val server = arg1 as UserDto?
            val local = arg2 as User?
            (arg as JsonObjectBuilder).apply {
                put("user_id", account.account.userId)
                // Each user field prefers the server value, then the local value, then an empty or
                // zero default.
                put("name", server?.name ?: local?.name ?: "")
                put("avatar", (server?.avatar ?: local?.avatar) ?: "")
                put("im_id", server?.imId ?: local?.imId ?: "")
                put("main_dept_id", server?.mainDeptId ?: local?.mainDeptId ?: 0L)
                // The server department list is used when present. Otherwise the array holds only
                // the local main department id when it is positive, so a local id of 0 gives an
                // empty array.
                put("dept_ids", JsonArray((server?.deptIds ?: listOfNotNull(local?.mainDeptId?.takeIf { it > 0 })).map { JsonPrimitive(it.toLong()) }))
            }
            Unit
        }
        21 -> {
            val query = arg as String
            val central = arg0 as ConversationPickRequest
            val fileChannel = arg1 as Conversation?
            val isSelf = (arg2 as MutableState<Boolean>).value
            // Returns a Boolean rather than Unit. The request must allow the file helper and
            // users, a file conversation or the self flag must be present, and the query must be
            // blank or pass CardUi.matchesSearch.
            central.fileHelper && central.allowUser && (fileChannel != null || isSelf) && (query.isBlank() || CardUi.matchesSearch(query))
        }
        22 -> {
            val request = arg1 as ScanRequest
            val allowed = arg as Boolean
            val releaseScan = arg2 as () -> Unit
            // When permission is granted, only the flag state is set. When it is denied, the scan
            // finishes with PermissionDenied and the release callback is passed along.
            if (allowed) (arg0 as MutableState<Boolean>).value = true
            else finishScanOverlay(request, releaseScan, ScanResult.PermissionDenied)
            Unit
        }
        23 -> {
            val input = arg as String
            val session = arg0 as AccountSession
            val level = arg1 as Level
            // Launches the drive picker work in the session scope with the entered text, the level
            // and the int state.
            session.scope.launch { DriveCreateFolder(session, level, input, arg2 as MutableIntState).create() }
            Unit
        }
        24 -> {
            val lazyContent = arg as LazyListIntervalContent
            val home = arg0 as DriveUi.Home
            val navigator = arg1 as DriveNav
            // The header item always comes first. The teams item is added only when teams is
            // non-null, and the empty-state item only when teams is non-null and empty.
            lazyContent.item {
                val c = LocalImColors.current
                val root = DriveNode(home.main.role, home.main.rootId, home.main.spaceId, home.title)
                Row(
                    Modifier.fillMaxWidth().background(c.surface).clickable { navigator.openFolder(root) }
                        .padding(horizontal = PAGE_GUTTER, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NodeIcon(root)
                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                        Text(home.title, color = c.text, style = ImType.rowTitle)
                        Text(home.meta, color = c.text3, style = ImType.meta)
                    }
                    ImIcon(R.drawable.ic_chevron_right, c.text4, 18.dp)
                }
                if (home.shared) EntryRow(R.drawable.ic_groups, "共享给我", null, DriveNavAction(navigator, 1))
                EntryRow(R.drawable.ic_schedule, "最近", null, DriveNavAction(navigator, 2))
                EntryRow(R.drawable.ic_swap_vert, "传输列表", null, DriveNavAction(navigator, 0))
            }
            val colors = arg2 as ImColors
            val teams = home.teams
            if (teams != null) {
                lazyContent.item { CallActivityControls3(colors, home, navigator, 7).invoke(this, currentComposer, 0) }
            }
            if (teams != null && teams.isEmpty()) {
                lazyContent.item { NetImageLambda2(5, colors).invoke(this, currentComposer, 0) }
            }
            // A null teams list becomes empty here, so the items call below adds no rows.
            val list = teams.orEmpty()
            val key = { t: Any? -> (t as DriveSpace).spaceId }
            lazyContent.items(
                list.size,
                PickListItemKey(key as Function<Any?>, list, 11),
                AlbumListItems3(list, 9),
            ) { i ->
                val team = list[i]
                EntryRow(R.drawable.ic_folder_fill, team.name, DriveUi.usage(team.used, team.quota)) {
                    navigator.openFolder(DriveNode(team.role, team.rootId, team.spaceId, team.name))
                }
            }
            Unit
        }
        25 -> {
            val name = arg as String
            val startImport = arg0 as () -> Unit
            val graph = arg1 as AppGraph
            val canToggle = arg2 as MutableState<Boolean>
            // The import callback runs and the flag is set before the identity flow launches in
            // the app scope, so the flag is already true when the flow starts.
            startImport()
            canToggle.value = true
            graph.appScope.addPersonalIdentity(graph, name, canToggle)
            Unit
        }
        26 -> {
            val gender = arg as Int
            // Saves only when the chosen gender differs from the current one, and a null user
            // counts as gender 0.
            if (gender != ((arg0 as User?)?.gender ?: 0)) {
                (arg2 as MutableState<Set<String>>).value += "gender"
                (arg1 as AccountSession).scope.launch { saveProfileEdit(arg1, ProfileEdit(gender = gender), "gender", arg2) }
            }
            Unit
        }
        27 -> {
            val selectedUntil = arg as Long
            val showDatePicker = arg0 as MutableState<Boolean>
            val dayMillis = 86_400_000L
            // Ninety days is 7,776,000,000 ms.
            val ninetyDaysMillis = 90L * dayMillis
            // The picker is hidden before validation, so it closes whether or not the chosen time
            // is accepted.
            showDatePicker.value = false
            val now = System.currentTimeMillis()
            // 0 means no end time and is always accepted
            val error = when {
                selectedUntil == 0L -> null
                selectedUntil <= now -> "清除时间要晚于现在"
                // The bound is strictly greater, so exactly now plus 90 days is still accepted. A
                // time at or before now, or past that bound, only shows a toast.
                selectedUntil > now + ninetyDaysMillis -> "清除时间不能超过 90 天以后"
                else -> null
            }
            // A valid time switches the clear option to CUSTOM and stores the chosen time in the
            // long state.
            if (error != null) Toasts.show(error) else {
                (arg1 as MutableState<WorkStatuses.ClearOption?>).value = WorkStatuses.ClearOption.CUSTOM
                (arg2 as MutableLongState).longValue = selectedUntil
            }
            Unit
        }
        28 -> {
            val previewView = PreviewView(arg as Context).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
                // COMPATIBLE mode makes the preview render through a TextureView.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                controller = arg0 as LifecycleCameraController
            }
            val activePointerId = arg1 as MutableState<Offset>
            val longPressTriggered = arg2 as MutableIntState
            // The touch listener records the tap position and counts taps in these two states, and
            // the configured view is the result of this branch.
            previewView.setOnTouchListener(TapOffsetTouchListener(activePointerId, longPressTriggered))
            previewView
        }
        else -> {
            val mediaSession = arg1 as Playback
            (arg0 as (Playback) -> Unit)(mediaSession)
            // The playback callback runs with the session first; the returned disposable then
            // holds arg2 and the same session.
            object : DisposableEffectResult { override fun dispose() { (arg2 as (Playback) -> Unit)(mediaSession) } }
        }
    }
}
