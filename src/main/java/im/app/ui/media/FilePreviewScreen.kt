/*
 * Shows a full-screen preview of a chat, drive or locally saved file. The preview kind comes from
 * the file's extension, or from its MIME type when there is no plain extension. The file is then
 * either downloaded and shown in an image, video, audio, PDF or text viewer, or sent to the server
 * for conversion, with polling until an HTML or PDF result can be downloaded. Two independent
 * state machines drive the body. Fetch handles direct downloads and is restarted by the attempt
 * counter; Convert handles conversions and is restarted by convertAttempt. Retry, cancel,
 * forwarding, saving and opening in another app all go through fileNow. Conversion results are
 * recorded in the session key-value store under "preview_local:" so a later visit can skip the
 * server.
 */
package im.app.ui.media

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.media.savedFile
import im.app.ui.chat.ForwardFlow
import im.app.ui.chat.ZoomableImage
import im.app.ui.chat.conversationInfo
import im.app.ui.components.ActionSheet
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SheetAction
import im.app.ui.components.Toasts
import im.app.ui.components.rememberStorageGate
import im.app.ui.drive.LocalDriveNav
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.presentation.ConvertError
import im.core.presentation.DriveUi
import im.core.presentation.FilePreviews
import im.core.presentation.PreviewKind
import im.core.protocol.DriveExported
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import im.core.sync.FileExpiredException
import im.data.network.FilePreviewApi
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Optional callback that opens a preview for given args. The default is null, so readers must
 * handle its absence. It is a static local, so changing it recomposes the whole subtree that reads
 * it.
 */
val LocalFilePreview = staticCompositionLocalOf<((FilePreviewArgs) -> Unit)?> { null }

@Composable
fun DownloadProgress(percent: Int?) {
    val colors = LocalImColors.current
    // A null percent counts as 0, and 0..100 is scaled to a 0..1 fraction animated over 200 ms.
    // For example, 45 gives 0.45, so the accent bar covers 45% of the track, and the track is
    // itself 60% of the available width.
    val progress by animateFloatAsState((percent ?: 0) / 100f, tween(200), label = "download")
    Box(
        Modifier
            .fillMaxWidth(0.6f)
            .height(2.dp)
            .clip(RoundedCornerShape(1.dp))
            .background(colors.fillMute)
    ) {
        Box(
            Modifier
                .fillMaxWidth(progress)
                .fillMaxHeight()
                .clip(RoundedCornerShape(1.dp))
                .background(colors.accent)
        )
    }
}

@Composable
fun FilePreviewScreen(
    application: ImApplication,
    session: AccountSession,
    args: FilePreviewArgs,
    onBack: () -> Unit
) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val graph = application.graph
    val saveGate = rememberStorageGate()

    // Keyed on args so the content is re-read only when a different file is previewed.
    val content = remember(args) { args.file }
    // An empty name gets a generic label. Such a label has no extension, so classification below
    // falls through to the MIME branch.
    val name = content.name.ifEmpty { "文件" }
    val media = graph.media
    // When the content carries no MIME type, it is inferred from the name.
    val mime = content.mime.ifEmpty { media.mimeOfName(name) }
    // The extension decides first; the MIME only counts when the name has no plain extension.
    val kind = remember(name, mime) {
        // A name without a dot gives "". "Report.PDF" gives "pdf"; "a.tar.GZ" gives "gz".
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        when {
            ext in FilePreviews.IMAGE -> PreviewKind.IMAGE
            ext in FilePreviews.VIDEO -> PreviewKind.VIDEO
            ext in FilePreviews.AUDIO -> PreviewKind.AUDIO
            ext == "pdf" -> PreviewKind.PDF
            ext in FilePreviews.TEXT -> PreviewKind.TEXT
            ext in FilePreviews.CONVERT -> PreviewKind.CONVERT
            // A plausible but unknown extension such as "xyz" or "dat1" stops here as NONE without
            // consulting the MIME type. An extension longer than six characters or containing
            // symbols, such as "my_file", falls through to the MIME check.
            ext.isNotEmpty() && ext.length <= 6 && ext.all { it.isLetterOrDigit() } -> PreviewKind.NONE
            else -> {
                val normalized = FilePreviews.normMime(mime)
                when {
                    normalized == "application/pdf" -> PreviewKind.PDF
                    normalized in FilePreviews.CONVERT_MIMES -> PreviewKind.CONVERT
                    normalized in FilePreviews.IMAGE_MIMES -> PreviewKind.IMAGE
                    normalized.startsWith("video/") -> PreviewKind.VIDEO
                    normalized.startsWith("audio/") -> PreviewKind.AUDIO
                    normalized.startsWith("text/") || normalized == "application/json" ||
                        normalized == "application/xml" -> PreviewKind.TEXT

                    else -> PreviewKind.NONE
                }
            }
        }
    }
    // Starts at Loading with 0 bytes and the known total, so the status page has a value before
    // any effect runs.
    var fetch by remember { mutableStateOf<Fetch>(Fetch.Loading(0L, content.size)) }
    // Key of the download effect; incrementing it cancels the running effect and starts a new one.
    var attempt by remember { mutableIntStateOf(0) }
    // Holds the effect's job so the cancel button can stop an in-flight download.
    var downloadJob by remember { mutableStateOf<Job?>(null) }
    // Set by the viewers' error callbacks. It swaps the viewer for the unsupported page and turns
    // off the black background.
    var renderFailed by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf(false) }
    var forward by remember { mutableStateOf(false) }
    val openWith = rememberOpenWith()
    // Conversion state plus its own restart counter, used only when kind is CONVERT.
    var convert by remember { mutableStateOf<Convert>(Convert.Working) }
    var convertAttempt by remember { mutableIntStateOf(0) }
    // A file message produced by driveExport; while non-null, the forward flow is shown.
    var driveForward by remember { mutableStateOf<Message?>(null) }
    val driveEnabled by session.drive.enabled.collectAsStateWithLifecycle()
    val nav = LocalDriveNav.current

    // Lets the screen show the expired page without attempting a download. Drive files and files
    // without a URL are never treated as expired. For others, the client's expiry record is
    // checked first, then the stored message flag, but only when a message sequence number is
    // known.
    suspend fun knownExpired(): Boolean {
        if (args.isDrive || content.url.isEmpty()) return false
        if (session.client.files.isExpired(content.url)) return true
        if (args.msgSeq <= 0L) return false
        val message = session.db.messages.bySeq(args.cid, args.msgSeq)
        // Bit 4 of localFlags records a file message whose file is gone.
        return message != null && message.type == "file" && message.localFlags and 4 != 0
    }

    // Local args are resolved through the saved-file lookup. Others look in the media cache on the
    // IO dispatcher, since that touches disk.
    suspend fun localFile(): File? = if (args.isLocal) {
        media.savedFile(args.local, name)
    } else {
        withContext(Dispatchers.IO) { media.cachedFile(content.url, content.name) }
    }

    // Returns the cheapest available copy, in this order: the already fetched file; the saved
    // local file (missing raises FileNotFoundException, which the effect maps to Missing); an
    // existing file at args.localPath; a drive download; and last a
    // cacheable download of content.url. Open-with and save call this too, so they reuse the
    // fetched file once Ready.
    suspend fun fileNow(): File {
        (fetch as? Fetch.Ready)?.file?.let { return it }
        if (args.isLocal) {
            return localFile() ?: throw FileNotFoundException(args.local)
        }
        File(args.localPath).takeIf { args.localPath.isNotEmpty() && it.isFile }?.let { return it }
        if (args.isDrive) {
            return driveFile(session, media, args, name) { done, total ->
                if (fetch is Fetch.Loading) fetch = Fetch.Loading(done, total)
            }
        }
        return media.download(content.url, name, keep = true, onProgress = { done, total ->
            if (fetch is Fetch.Loading) fetch = Fetch.Loading(done, total)
        })
    }

    // Kind depends only on name and MIME, so exactly one of the two effects is composed and the
    // screen stays on one path.
    if (kind == PreviewKind.CONVERT) {
        LaunchedEffect(convertAttempt) {
            convert = Convert.Working
            // Drive files have no chat URL, so a key is built from node and version instead. The
            // same string keys the stored result in localPreview and runConvert.
            val source = if (args.isDrive) "drive:${args.driveNode}:${args.driveVersion}" else content.url
            // Expired(true) marks expiry that is known locally, which the sheet reads to hide its
            // save actions. A server-reported expiry from runConvert is Expired(false) and does
            // not hide them.
            convert = if (knownExpired()) {
                Convert.Expired(true)
            } else {
                // A previously stored result is used first. Only when it is absent does the server
                // conversion run, with its download progress written into the state.
                localPreview(session, media, source, name)
                    ?: runConvert(
                        session, media, source, source, mime, name, args.takeIf { it.isDrive }
                    ) { done, total -> convert = Convert.Downloading(done, total) }
            }
        }
    }

    if (kind != PreviewKind.CONVERT) {
        LaunchedEffect(attempt) {
            // The effect's own job, kept so the cancel button can stop this exact run.
            downloadJob = coroutineContext[Job]
            // Each retry shows progress from zero again, replacing Cancelled or Failed.
            fetch = Fetch.Loading(0L, content.size)
            fetch = try {
                if (knownExpired()) Fetch.Expired else Fetch.Ready(fileNow())
            } catch (e: CancellationException) {
                throw e
            } catch (e: FileExpiredException) {
                Fetch.Expired
            } catch (e: FileNotFoundException) {
                Fetch.Missing
            } catch (e: Exception) {
                Fetch.Failed
            }
        }
    }

    var opening by remember { mutableStateOf(false) }

    // The opening flag drops taps while a previous open is still resolving, which may include a
    // download. It is reset in finally on every outcome.
    fun openWithOtherApp() {
        if (opening) return
        opening = true
        scope.launch {
            try {
                openWith.show(media.openIntent(fileNow(), mime), name, mime)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are only logged; the user sees no message.
                ImLog.sink.log('W', "FilePreview", "open with other app failed", e)
            } finally {
                opening = false
            }
        }
    }

    // A black backdrop is used only for image and video that are actually rendering.
    val dark = !renderFailed && fetch is Fetch.Ready &&
        (kind == PreviewKind.IMAGE || kind == PreviewKind.VIDEO)
    // A source must exist from which to obtain the file, and drive files also need driveDownload.
    // For example, a drive file with driveDownload false gives false, and the open button is
    // disabled.
    val canOpen = (content.url.isNotEmpty() || args.localPath.isNotEmpty() ||
        args.isDrive || args.isLocal) && (!args.isDrive || args.driveDownload)
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar(name, onBack, actions = {
            if (fetch is Fetch.Ready || convert is Convert.Ready || args.isLocal) {
                TextAction("更多") { sheet = true }
            }
        })
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(if (dark) Color.Black else colors.surface)
        ) {
            if (kind == PreviewKind.CONVERT) {
                when (val state = convert) {
                    Convert.Working -> FileStatusPage(content, name) {
                        CircularProgressIndicator(color = colors.accent)
                    }

                    is Convert.Downloading -> FileStatusPage(content, name) {
                        DownloadProgress(state.percent)
                    }

                    is Convert.Ready -> {
                        // A viewer failure on converted output becomes the same Failed value as an
                        // unexpected conversion exception.
                        val onError = { convert = Convert.Failed(FilePreviews.convertError(0), true) }
                        if (state.html) {
                            HtmlPage(state.file, onError)
                        } else {
                            PdfPages(state.file, onError)
                        }
                    }

                    is Convert.Expired -> FileStatusPage(content, name) {
                        StatusText("文件已过期或已被清理")
                    }

                    is Convert.Failed -> FileStatusPage(
                        content,
                        name,
                        "用其他应用打开".takeIf { state.error.openWithOther },
                        canOpen,
                        ::openWithOtherApp
                    ) {
                        StatusText(state.error.text)
                        Spacer(Modifier.height(16.dp))
                        // Restarts the conversion effect, which checks the stored result again
                        // before contacting the server.
                        TextAction("重试") { convertAttempt++ }
                    }
                }
            } else {
                when (val state = fetch) {
                    is Fetch.Ready -> if (!renderFailed && kind != PreviewKind.NONE) {
                        val onError = { renderFailed = true }
                        when (kind) {
                            // The image viewer's callback opens the same action sheet as the app
                            // bar.
                            PreviewKind.IMAGE -> ZoomableImage(Modifier, {}, { sheet = true }) {
                                AsyncImage(state.file, null, Modifier.fillMaxSize())
                            }

                            PreviewKind.VIDEO -> VideoPage(state.file, onError)

                            PreviewKind.AUDIO -> AudioPage(state.file, name, content.size, onError)

                            PreviewKind.PDF -> PdfPages(state.file, onError)

                            PreviewKind.TEXT -> {
                                // Plain mode applies only to ".txt" or to an extensionless file
                                // whose MIME type is text/plain; && binds tighter than ||. Files
                                // such as ".json" or ".md" are shown with plain set to false.
                                val lower = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                                val plain = lower == "txt" || lower.isEmpty() &&
                                    FilePreviews.normMime(mime) == "text/plain"
                                TextPages(state.file, plain, onError)
                            }

                            PreviewKind.CONVERT, PreviewKind.NONE -> Unit
                        }
                    } else {
                        FileStatusPage(
                            content,
                            name,
                            "用其他应用打开".takeIf { canOpen },
                            onAction = ::openWithOtherApp
                        ) {
                            StatusText("暂不支持预览此类文件")
                        }
                    }

                    is Fetch.Loading -> FileStatusPage(content, name) {
                        DownloadProgress(state.percent)
                        Spacer(Modifier.height(16.dp))
                        TextAction("取消") {
                            // The job is cancelled before the state is set. Because the effect
                            // rethrows cancellation, it does not overwrite Cancelled. The attempt
                            // counter is untouched, so the download button's increment starts a
                            // fresh run.
                            downloadJob?.cancel()
                            fetch = Fetch.Cancelled
                        }
                    }

                    Fetch.Expired -> FileStatusPage(content, name) {
                        StatusText("文件已过期或已被清理")
                    }

                    Fetch.Missing -> FileStatusPage(content, name) {
                        StatusText("文件不存在")
                    }

                    // Cancelled and Failed share a page that differs only in label and message.
                    // The button is enabled only when a URL or drive source exists; without
                    // either, the upload-not-finished text is shown instead.
                    Fetch.Cancelled, Fetch.Failed -> FileStatusPage(
                        content,
                        name,
                        if (state == Fetch.Failed) "重新下载" else "下载",
                        content.url.isNotEmpty() || args.isDrive,
                        { attempt++ }
                    ) {
                        if (content.url.isEmpty() && !args.isDrive) {
                            StatusText("文件还没有上传完成")
                        } else if (state == Fetch.Failed) {
                            StatusText("下载失败")
                        }
                    }
                }
            }
        }
    }

    // True when either path has established expiry locally. It removes drive-saving, saving and
    // open-with from the chat sheet.
    val expired = fetch == Fetch.Expired || (convert as? Convert.Expired)?.known == true
    if (sheet) {
        // The action set depends on the source. Local files get only open-with. Drive files get
        // export-and-forward, save and open-with. Chat files get actions gated on message context,
        // URL, drive availability and expiry.
        val items = when {
            args.isLocal -> listOf(SheetAction("用其他应用打开") { openWithOtherApp() })

            args.isDrive -> buildList {
                add(SheetAction("发送给朋友") {
                    // The export runs in the composition scope. On failure it has already shown a
                    // toast and returns null, leaving nothing to forward.
                    scope.launch { driveForward = driveExport(session, args) }
                })
                add(SheetAction("保存到手机") {
                    saveGate { scope.launch { save(session, media, args, name, mime, { fileNow() }, "") } }
                })
                add(SheetAction("用其他应用打开") { openWithOtherApp() })
            }

            else -> buildList {
                // Forwarding needs a real message or record context and a file that has finished
                // uploading.
                if ((args.msgSeq > 0L || args.inRecord) && content.url.isNotEmpty()) {
                    add(SheetAction("发送给朋友") { forward = true })
                }
                if (args.msgSeq > 0L) {
                    // Favorites are keyed by conversation and sequence number, so only files with
                    // a real message offer this.
                    add(SheetAction("收藏") { scope.launch { favorite({ knownExpired() }, args, session) } })
                }
                if (driveEnabled && nav != null && content.url.isNotEmpty() && !expired) {
                    add(SheetAction("存到云盘") { nav.pickFolder.invoke("save", emptyList(), content.url, name) })
                }
                if (!expired) {
                    add(SheetAction("保存到手机") {
                        saveGate { scope.launch { save(session, media, args, name, mime, { fileNow() }, "") } }
                    })
                    add(SheetAction("用其他应用打开") { openWithOtherApp() })
                }
            }
        }
        ActionSheet({ sheet = false }, items, name)
    }

    if (forward) {
        // Rebuilds a file message from args for the forward flow. It uses an id derived from the
        // conversation and sequence number, a sent status, and the args' timestamp for both time
        // fields.
        val message = Message(
            args.cid, args.msgSeq, 0L, "preview-${args.cid}-${args.msgSeq}", args.senderId,
            "file", args.content, emptyList(), 0L, MessageStatus.NORMAL, SendStatus.SENT, 0,
            args.localPath, args.ts, args.ts, 0, null, ""
        )
        ForwardFlow(session, message, { forward = false })
    }

    driveForward?.let {
        ForwardFlow(session, it, { driveForward = null })
    }
}

/**
 * Status layout shared by every non-viewer state. A file header and the caller's body scroll in
 * the upper area, and an optional primary button sits below. A null action hides the button;
 * enabled only greys it out.
 */
@Composable
fun FileStatusPage(
    content: FileContent,
    name: String,
    action: String? = null,
    enabled: Boolean = true,
    onAction: () -> Unit = {},
    body: @Composable ColumnScope.() -> Unit
) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        // The weight keeps the button pinned to the bottom while a long body scrolls above it.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            FileHeader(content.mime, name, content.size)
            Spacer(Modifier.height(36.dp))
            body()
            Spacer(Modifier.height(24.dp))
        }
        if (action != null) {
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 40.dp),
                contentAlignment = Alignment.Center
            ) {
                PrimaryButton(action, onAction, Modifier.widthIn(max = 300.dp).fillMaxWidth(), 46.dp, enabled)
            }
        }
        // Bottom space includes the navigation bar inset so the button is not covered.
        Spacer(Modifier.navigationBarsPadding().height(48.dp))
    }
}

@Composable
fun StatusText(text: String) {
    Text(
        text,
        color = LocalImColors.current.text3,
        textAlign = TextAlign.Center,
        style = ImType.caption.copy(lineHeight = 19.sp)
    )
}

@Composable
fun TextAction(text: String, onClick: () -> Unit) {
    // A minimum height of 40 dp keeps short labels tappable; the label is clipped to one line.
    Box(
        Modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(ImRadius.small))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = LocalImColors.current.text2,
            maxLines = 1,
            style = ImType.panel
        )
    }
}

/**
 * Asks the drive API to export one node as a chat file and wraps the result in a file message for
 * the forward flow. With no exported item, a denial reason of "too_large" gets its own toast, and
 * any other outcome shows the drive hint for code 19001. Every failure returns null after a toast.
 */
internal suspend fun driveExport(session: AccountSession, args: FilePreviewArgs): Message? {
    try {
        val api = session.drive.api
        val exported = api.http.post(
            "/drive/export",
            api.ids(listOf(args.driveNode)),
            DriveExported.serializer(),
            true
        )
        val item = exported.items.firstOrNull()
        if (item == null) {
            Toasts.show(
                if (exported.denied.firstOrNull()?.reason == "too_large") {
                    "超过 100 MB 的文件不能发到聊天，请用分享"
                } else {
                    DriveUi.errorHint(19001, "")
                }
            )
            return null
        }
        val file = FileContent(item.fileUrl, item.name, item.size, item.mime)
        // Sequence 0, an id built from the node id, the current user as sender, and the current
        // time for both timestamps.
        return Message(
            0L, 0L, 0L, "drive-${item.nodeId}", session.userId, "file",
            ProtocolJson.encodeToString(FileContent.serializer(), file), emptyList(), 0L,
            MessageStatus.NORMAL, SendStatus.SENT, 0, "",
            System.currentTimeMillis(), System.currentTimeMillis(), 0, null, ""
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        // API errors show the drive hint for their code. Other exceptions are logged and shown as
        // a network message.
        Toasts.show(DriveUi.errorHint(e.code, ""))
        return null
    } catch (e: Exception) {
        ImLog.sink.log('W', "FilePreview", "drive export failed", e)
        Toasts.show("网络不可用，请稍后再试")
        return null
    }
}

/**
 * Reads the entry runConvert stored for this source. It returns a ready result only if the entry
 * parses and the cached output file still exists.
 */
internal suspend fun localPreview(
    session: AccountSession,
    files: MediaFiles,
    source: String,
    name: String
): Convert.Ready? {
    if (source.isEmpty()) return null
    val stored = session.db.kv.get("preview_local:$source")
    // Stored as "<html|pdf>|<key>".
    val decoded = stored?.let {
        // Without a '|', both parts become "" and the entry is ignored. For example,
        // "pdf|/p/r.pdf" gives html false and key "/p/r.pdf".
        val format = it.substringBefore('|', "")
        val key = it.substringAfter('|', "")
        when {
            key.isEmpty() -> null
            format == "html" -> true to key
            format == "pdf" -> false to key
            else -> null
        }
    } ?: return null
    val (html, key) = decoded
    val file = withContext(Dispatchers.IO) {
        files.cachedFile("preview:$key", FilePreviews.resultName(name, html))
    }
    // An evicted cache file yields null, so the caller runs the conversion again.
    return file?.let { Convert.Ready(html, it, key) }
}

/**
 * Opens the node to obtain a signed URL, then downloads it under a cache key built from node,
 * version and name, so a freshly signed URL still maps to the same entry. A version of zero or
 * less becomes "cur". For example, node 42, version 0 and "a.pdf" give "drive:42:cur:a.pdf".
 */
suspend fun driveFile(
    session: AccountSession,
    files: MediaFiles,
    args: FilePreviewArgs,
    name: String,
    onProgress: (Long, Long) -> Unit
): File {
    val opened = session.drive.api.open(args.driveNode, args.driveVersion)
    val version: Any = args.driveVersion.takeIf { it > 0L } ?: "cur"
    return files.download(
        opened.signedUrl,
        name,
        false,
        "drive:${args.driveNode}:$version:$name",
        onProgress = onProgress
    )
}

/**
 * Polls the preview endpoint until the result is ready, then downloads it, records it under
 * source, and returns Ready. Drive args use the drive preview call; otherwise url and mime go to
 * the file-preview service. An empty url fails immediately as not yet uploaded.
 */
suspend fun runConvert(
    session: AccountSession,
    files: MediaFiles,
    source: String,
    url: String,
    mime: String,
    name: String,
    drive: FilePreviewArgs?,
    onProgress: (Long, Long) -> Unit
): Convert {
    if (url.isEmpty()) return Convert.Failed(ConvertError("文件还没有上传完成", true))
    val started = System.currentTimeMillis()
    var attempt = 0
    try {
        while (true) {
            val resp = if (drive != null) {
                val preview = session.drive.api.preview(drive.driveNode, drive.driveVersion)
                FilePreviewApi.Resp(preview.status, preview.kind, preview.signedUrl, preview.expiresAt)
            } else {
                session.filePreview.preview(url, mime)
            }
            // Poll back-off: quick at first, slower while the server keeps converting.
            val wait = if (attempt <= 0) 500L else if (attempt <= 2) 1000L else 2000L
            if (resp.ready) {
                val html = resp.kind == "html"
                // The signed query changes between requests; the path identifies the result.
                val stable = resp.signedUrl.substringBefore('?')
                val file = files.download(
                    resp.signedUrl,
                    FilePreviews.resultName(name, html),
                    false,
                    "preview:$stable",
                    true,
                    onProgress
                )
                // Written only after the download succeeds, so a failed download leaves no entry
                // pointing at a missing file.
                session.db.kv.put("preview_local:$source", FilePreviews.encodeLocal(stable, html))
                return Convert.Ready(html, file, stable)
            }
            // Polling continues only while the status is "converting" and the next wait would end
            // within 90 s of the start. For example, at 88.5 s with a 2000 ms wait, 90.5 s is over
            // the limit, so the error for code 17002 is returned. Any other non-ready status fails
            // at once.
            if (resp.status == "converting" && System.currentTimeMillis() - started + wait <= 90_000L) {
                delay(wait)
                attempt++
                continue
            }
            return Convert.Failed(FilePreviews.convertError(17002))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        ImLog.sink.log('W', "FilePreview", "convert failed: ${e.code}", null)
        // API code 6003 becomes an expiry that is not known locally; other codes map to their
        // conversion error.
        return if (e.code == 6003) {
            Convert.Expired(false)
        } else {
            Convert.Failed(FilePreviews.convertError(e.code))
        }
    } catch (e: Exception) {
        ImLog.sink.log('W', "FilePreview", "convert failed", e)
        // Unexpected errors are logged and map to the generic code-0 error, the same one a viewer
        // failure produces.
        return Convert.Failed(FilePreviews.convertError(0), true)
    }
}

/**
 * Gets the file from the supplied producer, copies it into Downloads, and records the download
 * with its size, MIME type and origin. The outcome is reported by toast; expired files get their
 * own message.
 */
suspend fun save(
    session: AccountSession,
    files: MediaFiles,
    args: FilePreviewArgs,
    name: String,
    mime: String,
    file: suspend () -> File,
    convName: String
) {
    try {
        val local = file()
        val saved = files.saveToDownloads(local, name, mime)
        // The origin label falls back in order: the explicit name, the args' conversation name,
        // the conversation lookup, and then empty.
        val from = convName.ifEmpty {
            args.convName.ifEmpty {
                conversationInfo(session, args.cid)?.name ?: ""
            }
        }
        session.downloads.add(
            name, local.length(), mime, "chat", from, saved,
            if (!args.isDrive) args.file.url else ""
        )
        Toasts.show("已保存到「下载」")
    } catch (e: CancellationException) {
        throw e
    } catch (e: FileExpiredException) {
        Toasts.show("文件已过期或已被清理")
    } catch (e: Exception) {
        ImLog.sink.log('W', "FilePreview", "save failed", e)
        Toasts.show("保存失败")
    }
}
