/*
 * The favorites: a searchable list of saved messages and the detail of one. Chat records open on
 * their own page; other kinds show their content here with copy, forward, save and delete.
 */
package im.app.ui.favorite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.AudioPlayer
import im.app.media.MediaFiles
import im.app.ui.chat.CardBubble
import im.app.ui.chat.ForwardFlow
import im.app.ui.components.ActionSheet
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.NetImage
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SheetAction
import im.app.ui.components.Toasts
import im.app.ui.media.FilePreviewArgs
import im.app.ui.media.LocalFilePreview
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ApiException
import im.core.model.Favorite
import im.core.model.ImLog
import im.core.model.WorkbenchApp
import im.app.media.AttachmentImage
import im.core.presentation.AudioTaps
import im.core.presentation.CardUi
import im.core.presentation.FavoriteIndex
import im.core.presentation.FavoriteKind
import im.core.presentation.Favorites
import im.core.presentation.Favorites.asMessage
import im.core.presentation.Favorites.audioLabel
import im.core.presentation.Favorites.card
import im.core.presentation.Favorites.content
import im.core.presentation.Favorites.detailLines
import im.core.presentation.Favorites.kind
import im.core.presentation.Favorites.sizeText
import im.core.presentation.Favorites.text
import im.core.presentation.MessageMenu
import im.core.protocol.ProtocolJson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** All favorites, reloaded whenever the favorites table changes. */
internal fun favoritesOf(account: AccountSession): Flow<List<Favorite>> {
    // The table is read through its own db so that the version counter and the rows come from the
    // same database object.
    val favorites = account.db.favorites
    val db = favorites.db
    // Each emission of favoriteVersion rereads every row with favorites.all().
    // distinctUntilChanged drops a reread whose list equals the previous one, so a version bump
    // that changes nothing does not reach the screen.
    return db.guarded(db.favoriteVersion.map { favorites.all() }.distinctUntilChanged())
}

/**
 * The list of favorites with a search over their texts, sources and senders. A chat record opens
 * through [onJumpMsg] with its favorite id; anything else opens its detail.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FavoritesScreen(app: ImApplication, session: AccountSession, onBack: () -> Unit, onJumpMsg: (Long) -> Unit) {
    val colors = LocalImColors.current
    // remember(session) keeps one flow per session, so recomposition does not build a new flow and
    // restart collection. The initial null means "not loaded yet" rather than "no favorites".
    val all by remember(session) { favoritesOf(session) }.collectAsStateWithLifecycle(null)
    val index by produceState<List<FavoriteIndex>?>(null, all) { loadFavoriteIndex(all) }
    val query = remember { mutableStateOf("") }
    // menu, detail and forwarding each open one overlay below while they are non-null: the
    // long-press sheet, the detail dialog and the forward flow. Setting one back to null closes
    // it.
    val menu = remember { mutableStateOf<Favorite?>(null) }
    val detail = remember { mutableStateOf<Long?>(null) }
    val forwarding = remember { mutableStateOf<Favorite?>(null) }
    val users by session.users.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Keyed on session, so the sync request is made once when the screen is entered and again only
    // if the account changes.
    LaunchedEffect(session) { requestFavoritesSync(session) }
    // Taken once and remembered, so every row is given the same reference time across
    // recompositions.
    val now = remember { System.currentTimeMillis() }
    val q = query.value.trim()
    // An empty query keeps every indexed entry. Otherwise an entry stays when any of its words
    // contains the query, ignoring case: "ab" keeps an entry whose words include "Lab". A null
    // index gives an empty list.
    val shown = index.orEmpty().filter { entry ->
        q.isEmpty() || entry.words.any { (it as String).contains(q, ignoreCase = true) }
    }.map { it.f }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("收藏", onBack)
        SearchField(query.value, { query.value = it }, "搜索", Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        // The empty state waits for the index, so it does not flash while loading. Its wording
        // depends on whether a search is active.
        if (index != null && shown.isEmpty()) {
            EmptyState(R.drawable.ic_star, if (q.isEmpty()) "还没有收藏" else "没有找到相关收藏")
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by favoriteId, so a row keeps its item state while the list is
            // filtered or reordered. LazyColumn requires these keys to be unique.
            items(shown.size, { shown[it].favoriteId }) { i ->
                val f = shown[i]
                // Identity with shown.last() marks the final row so it draws no divider. A
                // "chat_record" opens through onJumpMsg; every other type opens the detail dialog
                // in place.
                FavoriteRow(
                    f, now, f === shown.last(), emptyList(), users[f.senderId]?.name ?: f.senderName,
                    { if (f.type == "chat_record") onJumpMsg(f.favoriteId) else detail.value = f.favoriteId },
                    { menu.value = f },
                )
            }
        }
    }
    // The sheet belongs to the favorite that was long-pressed. Dismissing it clears menu.
    menu.value?.let { f ->
        ActionSheet(
            { menu.value = null },
            buildList {
                // Forwarding is offered only when MessageMenu accepts the favorite's message form.
                if (MessageMenu.forwardable(f.asMessage(), false)) add(SheetAction("转发") { forwarding.value = f })
                // Deletion runs in the screen's coroutine scope, so leaving the screen cancels a
                // delete that is still in flight.
                add(SheetAction("删除", true) { scope.launch { delete(session, f.favoriteId) } })
            },
        )
    }
    // The flow forwards the favorite as a message and clears forwarding when it calls back, which
    // ends the overlay.
    forwarding.value?.let { f -> ForwardFlow(session, f.asMessage()) { forwarding.value = null } }
    detail.value?.let { id ->
        Dialog({ detail.value = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            // The context is read inside the dialog's content because it is needed only for the
            // clipboard.
            val context = LocalContext.current
            // The forward callback looks the id up in the list already loaded. If the favorite is
            // gone from that list, nothing happens. The media, url and app callbacks do nothing
            // here.
            FavoriteDetailScreen(
                app, session, id, { detail.value = null },
                { text ->
                    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("favorite", text))
                    Toasts.show("已复制")
                },
                { fid -> all?.firstOrNull { it.favoriteId == fid }?.let { forwarding.value = it } },
                {}, {}, { _, _ -> },
            )
        }
    }
}

/** One favorite in the list: a preview of its content, the source and the date. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FavoriteRow(
    favorite: Favorite,
    now: Long,
    last: Boolean,
    apps: List<WorkbenchApp>,
    name: String,
    onOpen: () -> Unit,
    onMenu: () -> Unit,
) {
    val colors = LocalImColors.current
    // The preview string is recomputed only when a different (not equal) favorite is passed in.
    val preview = remember(favorite) {
        when (favorite.kind()) {
            FavoriteKind.TEXT -> favorite.text()
            FavoriteKind.IMAGE -> "[图片]"
            FavoriteKind.VIDEO -> "[视频]"
            // File, location and chat-record previews append a content field. An absent field
            // leaves just the tag, for example "[文件] " followed by nothing.
            FavoriteKind.FILE -> "[文件] ${CardUi.string("name", favorite.content())}"
            FavoriteKind.AUDIO -> "[${favorite.audioLabel()}]"
            FavoriteKind.LOCATION -> "[位置] ${CardUi.string("name", favorite.content())}"
            // A card that cannot be read gives an empty preview.
            FavoriteKind.CARD -> favorite.card()?.title.orEmpty()
            FavoriteKind.CHAT_RECORD -> "[聊天记录] ${CardUi.string("title", favorite.content())}"
            FavoriteKind.UNSUPPORTED -> "[不支持的消息类型]"
        }
    }
    // A tap opens the favorite and a long press opens its menu. The outer column keeps the divider
    // inside the clickable area.
    Column(Modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = onMenu)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 12.dp)) {
            Text(preview, color = colors.text, style = ImType.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The conversation name is used, or the given name when that is blank, followed by the
            // full time. Blank parts are dropped and the rest are joined with two spaces: "" /
            // "Li" / "T" gives "Li  T".
            Text(
                listOf(favorite.convName.ifBlank { name }, Favorites.fullTime(favorite.createdAt)).filter { it.isNotBlank() }.joinToString("  "),
                Modifier.padding(top = 4.dp),
                color = colors.text4,
                style = ImType.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (!last) RowDivider()
    }
}

/**
 * One favorite in full with where it came from. Text can be copied, media saved, voice played;
 * the menu forwards or deletes it, and deleting leaves the page.
 */
@Composable
fun FavoriteDetailScreen(
    application: ImApplication?,
    session: AccountSession,
    favoriteId: Long,
    onBack: () -> Unit,
    onCopy: (String) -> Unit,
    onForward: (Long) -> Unit,
    onOpenMedia: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenApp: (Long, String) -> Unit,
) {
    val colors = LocalImColors.current
    // fav holds the favorite once loaded. deleting and loaded are shared with watchFavorite and
    // deleteAndLeave.
    val fav = remember { mutableStateOf<Favorite?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Without an application there are no media files, so saving has nothing to work with.
    val media = application?.graph?.media
    // When no file preview is provided, tapping a file has no effect, because the call is made
    // only on a non-null preview.
    val filePreview = LocalFilePreview.current
    // Keyed on favoriteId, so the watcher restarts if the dialog is reused for another id.
    LaunchedEffect(favoriteId) { watchFavorite(session, onBack, favoriteId, fav, deleting, loaded) }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("详情", onBack, actions = {
            Row(Modifier.size(48.dp).clickable { menu.value = true }, verticalAlignment = Alignment.CenterVertically) {
                ImIcon(R.drawable.ic_more_horiz, colors.text, 24.dp, Modifier.padding(12.dp))
            }
        })
        // Until the favorite is loaded, only the app bar is drawn; this returns from the Column
        // content early.
        val f = fav.value ?: return@Column
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PAGE_GUTTER)) {
            // Source lines are built relative to the signed-in user's id.
            f.detailLines(session.userId).forEach { line ->
                Text(line, color = colors.text4, style = ImType.meta)
            }
            val c = f.content()
            // CHAT_RECORD and UNSUPPORTED both fall into the else branch, because chat records are
            // opened from the list instead.
            when (f.kind()) {
                FavoriteKind.TEXT -> SelectionContainer { Text(f.text(), Modifier.padding(top = 12.dp), color = colors.text, style = ImType.body) }
                FavoriteKind.IMAGE, FavoriteKind.VIDEO -> {
                    // The thumbnail is preferred and the full url is the fallback when it is
                    // empty. A tap passes the raw content string, not the url.
                    val url = favoriteDetailStr("thumb_url", c).ifEmpty { favoriteDetailStr("url", c) }
                    NetImage(
                        AttachmentImage(url), "图片",
                        Modifier.padding(top = 12.dp).fillMaxWidth().heightIn(max = 480.dp).clickable { onOpenMedia(f.content) },
                    )
                }
                FavoriteKind.FILE -> Text(
                    "${CardUi.string("name", c)}  ${f.sizeText()}",
                    Modifier.padding(top = 12.dp).clickable(onClick = FavoriteClickAction({ args -> filePreview?.invoke(args as FilePreviewArgs) }, f, 3)),
                    color = colors.text, style = ImType.body,
                )
                FavoriteKind.AUDIO -> Text(f.audioLabel(), Modifier.padding(top = 12.dp), color = colors.text, style = ImType.body)
                // A missing name or address gives an empty line instead of failing.
                FavoriteKind.LOCATION -> Text(
                    "${CardUi.string("name", c)}\n${CardUi.string("address", c)}",
                    Modifier.padding(top = 12.dp), color = colors.text, style = ImType.body,
                )
                // A button url takes priority over an app. An app is opened only for a positive
                // appId, and a button with neither does nothing.
                FavoriteKind.CARD -> f.card()?.let { card ->
                    CardBubble(Favorites.readOnlyCard(card), true, Modifier.padding(top = 12.dp), { button ->
                        if (button.url.isNotEmpty()) onOpenUrl(button.url) else if (button.appId > 0L) onOpenApp(button.appId, button.path)
                    }, 0L)
                }
                else -> Text("[不支持的消息类型，请升级]", Modifier.padding(top = 12.dp), color = colors.text3, style = ImType.body)
            }
        }
    }
    // Every action needs the loaded favorite, so a sheet opened before loading has no entries.
    if (menu.value) {
        val f = fav.value
        ActionSheet(
            { menu.value = false },
            buildList {
                if (f != null && f.kind() == FavoriteKind.TEXT) add(SheetAction("复制") { onCopy(f.text()) })
                // Only image, video and file kinds can be saved.
                if (f != null && f.kind() in setOf(FavoriteKind.IMAGE, FavoriteKind.VIDEO, FavoriteKind.FILE)) {
                    add(SheetAction("保存") { scope.launch { saveFavoriteMedia(session, media, f) } })
                }
                if (f != null) add(SheetAction("转发") { onForward(f.favoriteId) })
                if (f != null) add(SheetAction("删除", true) {
                    // The flag is raised at once on the tap, before the launched delete begins.
                    deleting.value = true
                    scope.launch { deleteAndLeave(session, f, onBack, deleting) }
                })
            },
        )
    }
}

/** A string field of a favorite's content; empty when missing. */
fun favoriteDetailStr(key: String, content: JsonObject): String = CardUi.string(key, content)

/** Deletes one favorite; false, with a notice, when it could not be deleted. */
internal suspend fun deleteNow(account: AccountSession, favoriteId: Long): Boolean =
    try {
        // Success is reported only after the delete call returns without throwing.
        account.favorites.delete(favoriteId)
        Toasts.show("已删除")
        true
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it stops the caller's coroutine instead of showing as a
        // failed delete.
        throw e
    } catch (e: ApiException) {
        // The notice text depends on the server's error code.
        Toasts.show(Favorites.errorText(e.code))
        false
    } catch (e: Exception) {
        // Any other failure is logged as a warning and shown as a network problem.
        ImLog.sink.log('W', "Favorites", "delete failed", e)
        Toasts.show("网络不可用，请稍后再试")
        false
    }

/** Saves a favorite's image or video to the gallery, or its file to Downloads. */
internal suspend fun save(account: AccountSession, media: MediaFiles?, fav: Favorite) {
    // With no media files the call does nothing and gives no notice.
    if (media == null) return
    val c = fav.content()
    val url = CardUi.string("url", c)
    try {
        when (fav.kind()) {
            FavoriteKind.IMAGE -> {
                val name = CardUi.string("name", c).ifEmpty { "IMG_${fav.favoriteId}.jpg" }
                media.saveToGallery(media.download(url, name), name)
                Toasts.show("已保存到相册")
            }
            FavoriteKind.VIDEO -> {
                val name = CardUi.string("name", c).ifEmpty { "VID_${fav.favoriteId}.mp4" }
                media.saveVideoToGallery(media.download(url, name), name)
                Toasts.show("视频已保存到相册")
            }
            FavoriteKind.FILE -> {
                // Files get no fallback name, and their mime type comes from the content.
                val name = CardUi.string("name", c)
                val file = media.download(url, name)
                media.saveToDownloads(file, name, CardUi.string("mime", c))
                Toasts.show("已保存到「下载」")
            }
            else -> Unit
        }
    } catch (e: CancellationException) {
        // As in deleteNow, cancellation passes through. Only real failures are logged and toasted.
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "Favorites", "save failed", e)
        Toasts.show("保存失败")
    }
}

/** Signs a voice favorite's url and plays it, unless a newer tap came meanwhile. */
internal suspend fun playSignedAudio(media: MediaFiles, url: String, audioTaps: AudioTaps, step: AudioTaps.Step, player: AudioPlayer, id: Long) =
    toggleAudio(media, url, audioTaps, step, player, id)
