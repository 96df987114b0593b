/*
 * Shows a full-screen image and video viewer, fed with a list of ViewerImage items by several
 * entry screens. Each entry screen only gets that list, either in the background or from its
 * arguments, and hands it to ImageViewer. ImageViewer treats null as still loading and an empty
 * list as a failure. It fades in a black backdrop and runs a HorizontalPager of ZoomablePage items
 * that all share one DismissDrag and one PagerSettle, and the backdrop's alpha follows the
 * vertical drag. A long press passes the item to ImageActions, which scans pictures for codes,
 * saves files to the gallery through fileOf and starts forwarding, while ViewerWindow recolors the
 * system bars and restores them on dispose.
 */
package im.app.ui.chat

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Precision
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.AttachmentImage
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.ImIcon
import im.app.ui.components.SheetAction
import im.app.ui.components.Spinner
import im.app.ui.components.ToastHost
import im.app.ui.components.Toasts
import im.app.ui.components.WatermarkLayer
import im.app.ui.components.rememberStorageGate
import im.app.ui.theme.ImType
import im.core.model.Message
import im.core.presentation.GroupQr
import im.core.presentation.OrgTree
import im.core.presentation.ViewerImage
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared easing curve for the backdrop fade in and fade out: a fast start followed by a long,
 * gentle settle.
 */
val EASING = CubicBezierEasing(0.2f, 0.85f, 0.25f, 1f)

@Composable
fun ImageViewerScreen(
    app: ImApplication, session: AccountSession, messageId: Long,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    // Stays null until the background lookup finishes, so ImageViewer shows only the black
    // backdrop in the meantime rather than the failure placeholder.
    var images by remember { mutableStateOf<List<ViewerImage>?>(null) }
    var startIndex by remember { mutableStateOf(0) }
    // Keyed on messageId, so a new message reruns the lookup. The query runs on the IO dispatcher,
    // and any exception becomes an empty list at index 0, which the viewer shows as a load
    // failure.
    LaunchedEffect(messageId) {
        val idx = mutableStateOf(0)
        val list = mutableStateOf<List<ViewerImage>>(emptyList())
        withContext(Dispatchers.IO) { runCatching { loadImageViewerData(session, messageId, idx, list) } }
        // Both values are assigned in the same step, so the pager is first created with the
        // matching index; rememberPagerState reads its initial page only when it is created.
        images = list.value; startIndex = idx.value
    }
    ImageViewer(app, session, images, startIndex, onBack, onOpenProfile, onOpenWeb, onOpenGroup)
}

@Composable
fun ChatRecordViewerScreen(
    app: ImApplication, session: AccountSession, ref: ChatRecordRef, startIndex: Int,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    var images by remember { mutableStateOf<List<ViewerImage>?>(null) }
    LaunchedEffect(ref) {
        // Loads the record and collects its images. A missing record becomes an empty list, and
        // startIndex then indexes this flattened list rather than the entries.
        val loaded = mutableStateOf<List<ViewerImage>?>(null)
        loadChatRecordImages(session, ref, loaded)
        images = loaded.value
    }
    ImageViewer(app, session, images, startIndex, onBack, onOpenProfile, onOpenWeb, onOpenGroup)
}

@Composable
fun ImageListViewerScreen(
    app: ImApplication, session: AccountSession, images: List<ViewerImage>, startIndex: Int,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    ImageViewer(app, session, images, startIndex, onBack, onOpenProfile, onOpenWeb, onOpenGroup)
}

@Composable
fun SingleImageViewerScreen(
    app: ImApplication, session: AccountSession, src: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    // Remembered per src, so recomposition keeps the same list and the pager key stays stable;
    // both leading numeric fields are zero.
    val img = remember(src) {
        listOf(ViewerImage(0L, 0L, src))
    }
    ImageViewer(app, session, img, 0, onBack, onOpenProfile, onOpenWeb, onOpenGroup)
}

@Composable
fun SingleVideoViewerScreen(
    app: ImApplication, session: AccountSession, payload: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    // Parses the protocol JSON into file content and builds one video item from it. A parse
    // failure gives an empty list, so the viewer shows the failure placeholder.
    val videos = remember(payload) {
        runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(payload)) }
            .getOrNull()?.let { GroupQr.video(0L, 0L, it, "", false) }?.let { listOf(it) }.orEmpty()
    }
    ImageViewer(app, session, videos, 0, onBack, onOpenProfile, onOpenWeb, onOpenGroup)
}

/** Shown in place of a picture that fails to load, or when there is nothing to show. */
@Composable
fun LoadFailed(modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        ImIcon(R.drawable.ic_image, Color.White.copy(alpha = 0.6f), 36.dp)
        Spacer(Modifier.height(8.dp))
        Text("图片加载失败", color = Color.White.copy(alpha = 0.8f), style = ImType.caption)
    }
}

@Composable
fun ImageViewer(
    app: ImApplication, session: AccountSession, images: List<ViewerImage>?, startIndex: Int,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Tracks backdrop fade progress from 0 to 1; the same value also sets the pager's alpha
    // through settled.
    val bgAlpha = remember { Animatable(0f) }
    // Set on the first close, so repeated taps, back presses or dismiss gestures start only one
    // fade-out and call onBack once.
    var exiting by remember { mutableStateOf(false) }
    // A single drag state and settle state are shared by all pages; each page applies the drag
    // only while it is the current page.
    val drag = remember { DismissDrag() }
    val pagerSettle = remember { PagerSettle() }
    // Per-image action sheet target; null = closed.
    var actionImage by remember { mutableStateOf<ViewerImage?>(null) }
    LaunchedEffect(Unit) {
        bgAlpha.animateTo(1f, tween(250, easing = EASING))
    }
    // Closing waits for the 200 ms fade-out before calling onBack, so the screen leaves only after
    // the backdrop is transparent.
    fun close() {
        if (exiting) return
        exiting = true
        scope.launch {
            bgAlpha.animateTo(0f, tween(200, easing = EASING))
            onBack()
        }
    }
    BackHandler { close() }
    // Vertical drag as a fraction of the viewer height, or 0 before the height is measured or when
    // the drag goes upward. Example: a 200 px drag on an 800 px viewer gives 0.25, so fade is 1 -
    // 0.75 = 0.25, and with the backdrop fully in, alpha is min(1, 1.3) * 0.25 = 0.25.
    val distance = if (drag.height <= 0f) 0f else (drag.offset.y / drag.height).coerceIn(0f, 1f)
    val settled = bgAlpha.value.coerceIn(0f, 1f)
    val fade = (1f - distance * 3f).coerceIn(0f, 1f)
    // The 1.3 factor lets the backdrop reach full opacity once the fade-in is about 77% done.
    val alpha = (minOf(1f, settled * 1.3f) * fade)

    // The bars turn black only while this alpha is above 0.5, so a long drag restores them before
    // the viewer closes.
    ViewerWindow(alpha)
    // Records the height that both distance here and each page's swipe progress divide by.
    Box(Modifier.fillMaxSize().onSizeChanged { drag.height = it.height.toFloat() }) {
        // The black backdrop is its own layer, so it fades with the drag while the pages keep the
        // settled alpha.
        Box(Modifier.fillMaxSize().graphicsLayer { this.alpha = alpha }.background(Color.Black))

        if (images == null) {
            // still loading
        } else if (images.isEmpty()) {
            Box(Modifier.fillMaxSize().graphicsLayer { this.alpha = settled }) { LoadFailed(Modifier.align(Alignment.Center)) }
        } else {
            // The start index is clamped into the list. Swiping is disabled in the pager so it
            // doesn't compete with zoomDismissGestures, which is given pagerState. Keys join the
            // url and the index, so repeated urls stay distinct.
            val pagerState = rememberPagerState(startIndex.coerceIn(0, images.lastIndex)) { images.size }
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().graphicsLayer { this.alpha = settled },
                beyondViewportPageCount = 1,
                pageSpacing = 16.dp,
                userScrollEnabled = false,
                key = { page -> images[page].url + "#" + page },
            ) { page ->
                val item = images[page]
                ZoomablePage(
                    app, session, item, page, pagerState, drag, pagerSettle,
                    onTap = { close() },
                    onLongPress = { actionImage = item },
                    onDismiss = { close() },
                )
            }
        }

        // The watermark text comes from the signed-in user's entry in the session user map; name
        // and phone are empty while that entry is absent.
        val me = session.users.collectAsStateWithLifecycle().value[session.userId]
        WatermarkLayer(OrgTree.textOrBrand(me?.name ?: "", me?.phone ?: ""), Modifier, true)
        ToastHost()
    }
    // Long-press action sheet for the current image.
    ImageActions(app, session, actionImage, onDismiss = { actionImage = null }, openProfile = onOpenProfile, openWeb = onOpenWeb, openGroup = onOpenGroup)
}

@Composable
fun ImageActions(
    app: ImApplication, session: AccountSession, image: ViewerImage?,
    onDismiss: () -> Unit,
    openProfile: (String) -> Unit,
    openWeb: (String) -> Unit,
    skipCache: Boolean = false,
    openGroup: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val storageGate = rememberStorageGate()
    val context = LocalContext.current
    var forward by remember { mutableStateOf<Message?>(null) }
    var scanResult by remember { mutableStateOf<String?>(null) }
    // Decoded codes, keyed by the image's path or url.
    val scans = remember { mutableStateMapOf<String, CodeScan>() }

    // A video gets only the forward and save actions. The forward action is dropped unless the
    // item has a local id above zero or a source.
    val video = image?.takeIf { it.video != null }
    if (video != null) {
        val send = SheetAction("发送给朋友", false) {
            scope.launch { forward = session.forwardMessage(video) }
        }.takeIf { video.localId > 0L || video.source != null }
        val save = SheetAction("保存视频", false) {
            storageGate {
                // The save runs inside storageGate, and any failure while resolving the file or
                // writing it is shown to the user as a toast.
                scope.launch {
                    runCatching { app.graph.media.saveVideoToGallery(fileOf(app, video, skipCache), GroupQr.fileName(video)) }
                        .onFailure { if (it !is CancellationException) Toasts.show(it.message ?: "保存失败") }
                }
            }
        }
        ActionSheet(onDismiss, listOfNotNull(send, save))
    }

    val picture = image?.takeIf { it.video == null }
    // Key for cached code scans: the local path when it is set, otherwise the url.
    val source = picture?.let { it.localPath.ifEmpty { it.url } }
    // Resets to false for each new image, so the picture sheet stays closed in the first
    // composition until the effect has started the scan or found it cached.
    var sheetReady by remember(image) { mutableStateOf(false) }
    LaunchedEffect(image) {
        if (picture != null && source != null && source !in scans) {
            // The scan runs in the composable's scope rather than the effect's, so it still
            // finishes after the image changes and stores its result under the old key for reuse.
            // A failure stores nothing, so the next open of that image scans again.
            scope.launch {
                runCatching { detectQrText(context, fileOf(app, picture, skipCache)) }
                    .onSuccess { scans[source] = if (it.isNullOrEmpty()) CodeScan.None else CodeScan.Found(it) }
            }
        }
        sheetReady = true
    }
    if (picture != null && sheetReady) {
        // Only a successful decode adds the scan action; any other CodeScan result leaves it out.
        // Because scans is a state map, the action appears as soon as a scan that finishes later
        // is stored.
        val found = source?.let { scans[it] } as? CodeScan.Found
        val send = SheetAction("发送给朋友", false) {
            scope.launch { forward = session.forwardMessage(picture) }
        }.takeIf { picture.localId > 0L || picture.source != null }
        val save = SheetAction("保存到相册", false) {
            storageGate {
                scope.launch {
                    runCatching { app.graph.media.saveToGallery(fileOf(app, picture, skipCache), GroupQr.fileName(picture)) }
                        .onFailure { if (it !is CancellationException) Toasts.show(it.message ?: "保存失败") }
                }
            }
        }
        val scan = found?.let {
            SheetAction("识别图中二维码", false) {
                scope.launch {
                    // The last lambda sets scanResult, which opens the result dialog below.
                    handleImageCode(app, session, found.text, openProfile, openWeb, openGroup) { scanResult = it }
                }
            }
        }
        ActionSheet(onDismiss, listOfNotNull(send, save, scan))
    }

    // A non-null message from forwardMessage opens the forward flow, and its callback clears
    // forward to close it.
    forward?.let { message -> ForwardFlow(session, message, { forward = null }) }

    val text = scanResult
    if (text != null) {
        // Long text is cut only for display. Example: a 500-character result shows its first 300
        // characters plus an ellipsis, while copying still puts the full text on the clipboard.
        val shown = if (text.length > 300) text.take(300) + "…" else text
        AskDialog(
            "识别结果", shown, "复制内容",
            {
                // The clip label is null. If there is no ClipboardManager the copy is skipped, but
                // the dialog still closes.
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(null, text))
                scanResult = null
            },
            { scanResult = null },
            "关闭",
        )
    }
}

/** One pager page: a zoomable image, or a video with its own controls. */
@Composable
fun ZoomablePage(
    app: ImApplication, session: AccountSession, item: ViewerImage, page: Int,
    pagerState: PagerState, drag: DismissDrag, pagerSettle: PagerSettle,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Zoom state is rebuilt whenever the item changes, so zoom from the previous item is dropped.
    val zoom = remember(item) {
        ZoomState().apply {
            // Seed the content size from metadata until the picture reports its own.
            if (item.width > 0 && item.height > 0) imageSize = Size(item.width.toFloat(), item.height.toFloat())
        }
    }
    val density = LocalDensity.current
    // Reset the zoom once another page has settled.
    LaunchedEffect(pagerState.settledPage) {
        // Neighbor pages kept composed by beyondViewportPageCount are reset here, so they come
        // back unzoomed.
        if (pagerState.settledPage != page) zoom.animateTo(1f, Offset.Zero)
    }
    // Only the current page follows the dismiss drag; neighbors composed off-screen stay in place.
    val pageVisible = pagerState.currentPage == page
    var swipeProgress = 0f
    if (pageVisible) {
        val dragY = drag.offset.y
        val dragHeight = drag.height
        if (dragHeight > 0f) swipeProgress = (dragY / dragHeight).coerceIn(0f, 1f)
    }
    // The page shrinks with the drag, down to a floor of 0.4. Example: progress 0.25 gives 1 -
    // 0.225 = 0.775, and progress 0.7 gives 0.37, which is raised to 0.4.
    val dragScale = (1f - swipeProgress * 0.9f).let { if (it < 0.4f) 0.4f else it }

    val isVideo = item.video != null
    // Playback controls shared by the video player and the page's tap gestures.
    val videoControls = remember(item) { VideoControls() }
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { zoom.box = it.toSize() }
            .pointerInput(item) {
                detectViewerTaps(isVideo, onLongPress, videoControls, zoom, scope, onTap)
            }
            .pointerInput(item) {
                viewerPointerGestures(zoom, pagerState, page, drag, pagerSettle, scope, density, isVideo, onDismiss)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                // Zoom scale and drag scale multiply, and the drag offsets are added to the zoom
                // offsets only on the current page.
                scaleX = zoom.scale * dragScale
                scaleY = zoom.scale * dragScale
                translationX = zoom.offset.x + if (pageVisible) drag.offset.x else 0f
                translationY = zoom.offset.y + if (pageVisible) drag.offset.y else 0f
            },
        ) {
            if (isVideo) {
                // The flag is true only when this page is both settled and current, so a neighbor
                // composed off-screen or a page mid-transition gets false.
                ViewerVideo(app, session, item, pagerState.settledPage == page && pageVisible, videoControls)
            } else {
                // The decoded size replaces the metadata size that seeded zoom.imageSize.
                ViewerPicture(item) { w, h -> zoom.imageSize = Size(w.toFloat(), h.toFloat()) }
            }
        }
    }
}

@Composable
fun ViewerPicture(image: ViewerImage, onSize: (Int, Int) -> Unit) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Decode no larger than the screen allows, capped by how much memory the device offers.
    val maxPx = remember(configuration) {
        val screenPx = with(density) { maxOf(configuration.screenWidthDp, configuration.screenHeightDp).dp.roundToPx() }
        val am = context.getSystemService(ActivityManager::class.java)
        if (am != null && !am.isLowRamDevice && am.memoryClass > 256) minOf(screenPx * 2, 3072)
        else minOf(screenPx * 3 / 2, 2048)
    }
    val localPath = image.localPath
    val file = File(localPath)
    // An existing local file is used first; otherwise a non-empty url loads through
    // AttachmentImage. With neither, the model is null and the failure placeholder shows.
    val model: Any? = if (localPath.isNotEmpty() && file.isFile) file
    else image.url.takeIf { it.isNotEmpty() }?.let { AttachmentImage(it, true) }
    // The state resets when the model changes, so a success from the previous model can't hide the
    // spinner.
    var state by remember(model) { mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty) }
    val thumbUrl = image.thumbUrl
    // The thumbnail shows beneath the full picture only for remote loads, and it goes away once
    // the full picture succeeds.
    val showThumb = model !is File && thumbUrl.isNotEmpty() && state !is AsyncImagePainter.State.Success
    var thumbState by remember(thumbUrl) { mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (showThumb) {
            AsyncImage(
                AttachmentImage(thumbUrl, false), null, Modifier.fillMaxSize(),
                onState = { thumbState = it }, contentScale = ContentScale.Fit,
            )
        }
        if (model != null) {
            val request = ImageRequest.Builder(context)
                .data(model)
                .size(maxPx, maxPx)
                .precision(Precision.INEXACT)
                .crossfade(200)
                .build()
            AsyncImage(
                request, "图片", Modifier.fillMaxSize(),
                onState = {
                    state = it
                    (it as? AsyncImagePainter.State.Success)?.result?.image?.let { img -> onSize(img.width, img.height) }
                },
                contentScale = ContentScale.Fit,
            )
        }
        val thumbShown = showThumb && thumbState is AsyncImagePainter.State.Success
        // The spinner shows while the full picture loads and no thumbnail is visible. The failure
        // placeholder shows when there is no model or loading failed, unless a thumbnail is on
        // screen.
        if (model != null && state !is AsyncImagePainter.State.Error) {
            if (state !is AsyncImagePainter.State.Success && !thumbShown) {
                Spinner(24.dp, Color.White.copy(alpha = 0.7f))
            }
        } else if (!thumbShown) {
            LoadFailed()
        }
    }
}

/** Darkens the system bars as the viewer fades in and restores them when it leaves. */
@Composable
fun ViewerWindow(alpha: Float) {
    val view = LocalView.current
    // When the viewer is hosted in a dialog, the dialog's own window is recolored along with the
    // activity window.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    val activity = remember(view) {
        var context = view.context
        // Unwraps context wrappers until an activity is found; the result is null if there is
        // none.
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        context as? Activity
    }
    val window = activity?.window
    val controller = remember(window) { window?.let { WindowInsetsControllerCompat(it, it.decorView) } }
    // The original colors and appearance are captured in composition, before any SideEffect
    // changes them, so dispose can put them back.
    val statusColor = remember(window) { window?.statusBarColor }
    val navColor = remember(window) { window?.navigationBarColor }
    // If there is no controller, light appearance is assumed.
    val lightStatus = remember(controller) { controller?.isAppearanceLightStatusBars ?: true }
    val lightNav = remember(controller) { controller?.isAppearanceLightNavigationBars ?: true }
    SideEffect {
        val dark = alpha > 0.5f
        for (w in listOfNotNull(dialogWindow, window)) {
            // When not dark, the saved color is restored; if none was saved, the window's current
            // color is kept.
            w.statusBarColor = if (dark) android.graphics.Color.BLACK else statusColor ?: w.statusBarColor
            w.navigationBarColor = if (dark) android.graphics.Color.BLACK else navColor ?: w.navigationBarColor
        }
        controller?.isAppearanceLightStatusBars = !dark && lightStatus
        controller?.isAppearanceLightNavigationBars = !dark && lightNav
    }
    // Restores the captured colors and light-bar flags when the viewer leaves composition or the
    // window changes.
    DisposableEffect(window) {
        onDispose {
            if (window != null) {
                statusColor?.let { window.statusBarColor = it }
                navColor?.let { window.navigationBarColor = it }
            }
            controller?.isAppearanceLightStatusBars = lightStatus
            controller?.isAppearanceLightNavigationBars = lightNav
        }
    }
}

/**
 * Finds a file to save or scan. It uses the local copy if that exists and has no sibling with the
 * .src suffix; otherwise it downloads the url into a cache name from GroupQr.fileName. Example: if
 * a.jpg.src exists beside a.jpg, the download runs. An empty url with no usable local file throws
 * IOException, which the callers' runCatching absorbs. The flag passed to download is the
 * inverse of skipCache.
 */
internal suspend fun fileOf(app: ImApplication, item: ViewerImage, skipCache: Boolean): File {
    val cached = File(item.localPath)
    if (item.localPath.isNotEmpty() && cached.isFile) {
        if (item.localPath.isEmpty() || !File(item.localPath + ".src").isFile) return cached
    }
    if (item.url.isEmpty()) throw IOException("图片还没有上传完成")
    val graph = app.graph
    val cacheName = GroupQr.fileName(item)
    return graph.media.download(item.url, cacheName, !skipCache)
}
