/*
 * The viewers of the file preview: PDF pages, text pages, converted HTML, video and audio, and the
 * file header shown above status texts.
 */
package im.app.ui.media

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jk.im.R
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CardUi
import im.core.presentation.OrgTree
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Largest bitmap, in pixels, a PDF page is rendered into. */
private const val PDF_MAX_PIXELS = 4_000_000L

/**
 * A PDF shown as a zoomable list of rendered pages. The document is opened off the main thread
 * and closed when the page leaves; a failure to open it calls [onError].
 */
@Composable
fun PdfPages(file: File, onError: () -> Unit) {
    val failed = remember { mutableStateOf(onError) }
    failed.value = onError
    val doc = remember(file) { mutableStateOf<PdfDoc?>(null) }
    LaunchedEffect(file) { loadPdfDoc(file, failed, doc) }
    DisposableEffect(file) { PdfPagesDisposer(doc) }
    val opened = doc.value
    if (opened == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = LocalImColors.current.accent)
        }
        return
    }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val zoom = remember(opened) { PdfZoom() }
    val labelVisible = remember { mutableStateOf(false) }
    val current = remember(list) { derivedStateOf { list.firstVisibleItemIndex } }
    // The page label blinks on every page change and stays while the list scrolls.
    LaunchedEffect(current.value, list.isScrollInProgress) { blinkPdfLabel(list, labelVisible) }
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize().background(LocalImColors.current.surfaceSunk)) {
        PdfListContent(density, list, scope, zoom, opened, PDF_MAX_PIXELS, labelVisible, current)
    }
}

/** One PDF page at the list's width, rendered into a bitmap that is recycled when it leaves. */
@Composable
internal fun PdfPage(doc: PdfDoc, index: Int, screenWidth: Int, maxPixels: Long) {
    val size = doc.sizes[index]
    val bitmap = remember(doc, index) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(doc, index, screenWidth) { loadPdfPageBitmap(size, screenWidth, maxPixels, doc, index, bitmap) }
    DisposableEffect(doc, index) { PdfPageBitmapDisposer(bitmap) }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(size.width.coerceAtLeast(1).toFloat() / size.height.coerceAtLeast(1))
            .background(Color.White)
    ) {
        bitmap.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) }
    }
}

/** "page / count" in a dark pill. */
@Composable
internal fun PdfPageIndicator(page: Int, count: Int) {
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        Text("$page / $count", color = Color.White, style = ImType.caption)
    }
}

/**
 * A text file in pages of at most 4096 characters; only the first 2 MiB are read. [plain] files
 * use the body font, the others (code, JSON, XML, Markdown) a monospace one.
 */
@Composable
fun TextPages(file: File, plain: Boolean, onError: () -> Unit) {
    val colors = LocalImColors.current
    val failed = remember { mutableStateOf(onError) }
    failed.value = onError
    val truncated = remember(file) { mutableStateOf(false) }
    val chunks = remember(file) { mutableStateOf<List<String>?>(null) }
    LaunchedEffect(file) { loadTextPages(file, truncated, chunks, failed) }
    val pages = chunks.value
    if (pages == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = colors.accent)
        }
        return
    }
    val style = if (plain) ImType.body.copy(color = colors.text)
    else ImType.body.copy(color = colors.text, fontFamily = FontFamily.Monospace)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        items(pages.size) { Text(pages[it], style = style) }
        if (truncated.value) {
            item {
                Spacer(Modifier.height(16.dp))
                StatusText("文件较大，仅显示前 2 MB")
            }
        }
    }
}

/** A converted HTML file in a WebView that stays on the file; a failed load calls [onError]. */
@Composable
fun HtmlPage(file: File, onError: () -> Unit) {
    val failed = remember { mutableStateOf(onError) }
    failed.value = onError
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = false
                settings.allowFileAccess = true
                webViewClient = object : WebViewClient() {
                    // Links inside the converted document are not followed.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame) failed.value()
                    }
                }
                loadUrl(Uri.fromFile(file).toString())
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/** The voice-note player of the app, which a preview stops before it plays and asks about calls. */
@Composable
private fun rememberPlayback(file: File, autoPlay: Boolean): Playback {
    val player = (LocalContext.current.applicationContext as ImApplication).graph.audioPlayer
    return remember(file) {
        Playback({ p: MediaPlayer -> p.setDataSource(file.path) }, false, autoPlay, audioPlayerAction(player), videoPlayerInCallAction(player))
    }
}

/** A video file on a TextureView; tapping shows or hides the controls, which hide after 3 s of playing. */
@Composable
fun VideoPage(file: File, onError: () -> Unit) {
    val failed = remember { mutableStateOf(onError) }
    failed.value = onError
    val playback = rememberPlayback(file, true)
    DisposableEffect(playback) { playback.playbackPlayer(this) }
    LaunchedEffect(playback.failed) { VideoPageFailureCheck(playback, failed) }
    LaunchedEffect(playback.playing) { playbackPositionLoop(playback) }
    val controls = remember { mutableStateOf(true) }
    LaunchedEffect(controls.value, playback.playing) { HideControlsLater(playback, controls) }
    val w = playback.videoWidth
    val h = playback.videoHeight
    Box(Modifier.fillMaxSize().pointerInput(Unit) { ToggleControlsOnTap(controls) }) {
        AndroidView(
            factory = { playback.playbackTextureView(it) },
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .aspectRatio(if (w > 0 && h > 0) w.toFloat() / h else 16f / 9f),
        )
        if (controls.value) {
            PlaybackBar(playback, Color.White, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
        }
    }
}

/** An audio file: its header, a play button and the position bar. */
@Composable
fun AudioPage(file: File, name: String, size: Long, onError: () -> Unit) {
    val colors = LocalImColors.current
    val failed = remember { mutableStateOf(onError) }
    failed.value = onError
    val playback = rememberPlayback(file, false)
    DisposableEffect(playback) { playback.playbackPlayer(this) }
    LaunchedEffect(playback.failed) { audioFailureCheck(playback, failed) }
    LaunchedEffect(playback.playing) { playbackPositionLoop(playback) }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        FileHeader(MediaFiles.mimeOfName(name), name, size)
        Spacer(Modifier.height(48.dp))
        PlaybackBar(playback, colors.text, Modifier)
    }
}

/** Play/pause, elapsed time, a bar to tap or drag, and the duration. */
@Composable
private fun PlaybackBar(playback: Playback, tint: Color, modifier: Modifier) {
    val colors = LocalImColors.current
    val toggle = remember(playback) { PickPreviewKtExternalSyntheticLambda5(playback, 1) }
    val dragging = remember { mutableStateOf<Float?>(null) }
    val duration = playback.durationMs
    val fraction = dragging.value ?: if (duration > 0) (playback.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = toggle), contentAlignment = Alignment.Center) {
            ImIcon(if (playback.playing) R.drawable.ic_pause else R.drawable.ic_play_arrow, tint, 28.dp)
        }
        Text(OrgTree.clock(playback.positionMs), color = tint, style = ImType.caption, modifier = Modifier.padding(horizontal = 8.dp))
        Box(
            Modifier
                .weight(1f)
                .height(24.dp)
                .pointerInput(duration) { detectPlaybackTap(duration, playback) }
                .pointerInput(duration) { awaitPlaybackDrag(duration, playback, dragging) },
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(tint.copy(alpha = 0.3f)))
            Box(Modifier.fillMaxWidth(fraction).height(3.dp).clip(RoundedCornerShape(2.dp)).background(colors.accent))
        }
        Text(OrgTree.clock(duration), color = tint, style = ImType.caption, modifier = Modifier.padding(start = 8.dp))
    }
}

/** The file's type badge, its name and its size, centred. */
@Composable
fun FileHeader(mime: String, name: String, size: Long) {
    val colors = LocalImColors.current
    val ext = name.substringAfterLast('.', "").uppercase(Locale.ROOT).take(4)
        .ifEmpty { mime.substringAfter('/', "").uppercase(Locale.ROOT).take(4) }
    Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(ImRadius.small)).background(colors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(ext.ifEmpty { "FILE" }, color = colors.onAccent, style = ImType.label)
        }
        Spacer(Modifier.height(16.dp))
        Text(name, color = colors.text, style = ImType.title, textAlign = TextAlign.Center)
        if (size > 0L) {
            Spacer(Modifier.height(8.dp))
            Text(CardUi.format(size), color = colors.text3, style = ImType.caption)
        }
    }
}

/** The zoom's box as a size; the Java side keeps it packed (width high, height low). */
internal var PdfZoom.viewport: IntSize
    get() = IntSize((box shr 32).toInt(), box.toInt())
    set(value) {
        box = (value.width.toLong() shl 32) or (value.height.toLong() and 0xffffffffL)
    }

internal val PdfZoom.scale: Float get() = `scale$delegate`.floatValue

internal val PdfZoom.offset: Offset
    get() = `offset$delegate`.longValue.let { Offset(Float.fromBits((it shr 32).toInt()), Float.fromBits(it.toInt())) }

/**
 * Pinch zooms the page list between 1x and 4x about its centre and pans it within the clamp; at 1x
 * a vertical drag scrolls the list instead.
 */
internal suspend fun PdfZoom.detectGestures(pointer: PointerInputScope, list: LazyListState, scope: CoroutineScope) {
    pointer.detectTransformGestures { _, pan, gestureZoom, _ ->
        val next = (scale * gestureZoom).coerceIn(1f, 4f)
        `scale$delegate`.floatValue = next
        val moved = offset + pan
        `offset$delegate`.longValue = clamp_8S9VItk((moved.x.toRawBits().toLong() shl 32) or (moved.y.toRawBits().toLong() and 0xffffffffL), next)
        if (next == 1f) scope.launch { list.scrollBy(-pan.y) }
    }
}

/** One list row of [PdfListContent]: the page at the shared page width. */
@Composable
internal fun PdfListItem(doc: PdfDoc, index: Int, size: IntSize, pageWidth: Int, viewSize: IntSize) {
    PdfPage(doc, index, pageWidth, PDF_MAX_PIXELS)
}
