/*
 * The page of one workbench app (route app/{appId}): a title bar with back, close and the page's
 * nav button, the app's WebView under a cover until the page is revealed, the error page of a
 * failed load with a retry, and over them whatever the page asked for through the bridge: the
 * loading text, a toast, a modal, the pickers, the scanner, a video or file choice, a permission
 * prompt, a downloaded file, a location, and another app stacked on top. The page hears pageShow /
 * pageHide when it is covered or the app goes to the background, and themeChange.
 */
package im.app.ui.container

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.BusyMask
import im.app.ui.components.EmptyState
import im.app.ui.components.IconButton48
import im.app.ui.components.ImToast
import im.app.ui.components.LoadingState
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SheetAction
import im.app.ui.components.TitleBarTextButton
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.MediaPicker
import im.app.ui.theme.LocalImColors
import im.data.network.AuthCodeDto
import kotlinx.coroutines.Job

/**
 * Hosts one workbench app page around a ContainerController. Each composition refreshes the
 * controller's callbacks, and Compose state mirrors what the controller and its web part ask for
 * as dialogs, sheets and launchers. Each of these clears its own field when done. The WebView
 * lives in web, and the start job lives in slot 0 of starting. When the controller leaves, both
 * are torn down in that order after the controller is disposed.
 */
@Composable
fun AppContainerScreen(
    app: ImApplication,
    account: AccountSession,
    appId: Long,
    path: String,
    back: () -> Unit,
    openApp: (String) -> Unit,
    launchCode: AuthCodeDto? = null,
) {
    val c = LocalImColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new controller is made only when account, appId or path change. A different launchCode
    // alone keeps the old one.
    val controller = remember(account, appId, path) {
        ContainerController(appId, path, context, account.graph, account, scope, launchCode)
    }
    val web = remember(controller) { mutableStateOf<ContainerWebView?>(null) }
    // A one-slot array holds the start job, so reenter and disposal can cancel the job in flight.
    val starting = remember(controller) { arrayOfNulls<Job>(1) }
    val applicationContext = context.applicationContext
    val dark = isSystemInDarkTheme()
    // This is remembered without a key and rewritten on every composition, so the isDark lambda
    // handed to the controller always reads the current theme.
    val darkState = remember { mutableStateOf(dark) }
    darkState.value = dark
    // These hold the last theme and covered state sent to the page, so an unchanged value is not
    // sent twice. The page counts as shown at first.
    val lastDark = remember(controller) { booleanArrayOf(dark) }
    val lastHidden = remember(controller) { booleanArrayOf(false) }
    // The callbacks are reassigned on every composition, so they use the latest back and openApp.
    controller.onClose = back
    controller.onNavigateBack = GoBackAction(controller, back, web)
    // Conversation id 7, for example, opens the route "chat/7".
    controller.onOpenConversation = { cid -> openApp("chat/$cid") }
    controller.onReload = { reenter(starting, controller, web, scope, applicationContext) }
    controller.isDark = { darkState.value }

    LaunchedEffect(controller) { startAnnouncementsOnce(controller, starting, scope, web, applicationContext) }
    // The order is: cancel the start, dispose the controller, destroy the WebView, then drop the
    // reference, so no late start step reaches a destroyed view.
    DisposableEffect(controller) {
        onDispose {
            starting[0]?.cancel()
            controller.dispose()
            web.value?.destroy()
            web.value = null
        }
    }
    // This reruns whenever the system theme flips. syncThemeChange gets lastDark to compare
    // against.
    LaunchedEffect(controller, dark) { syncThemeChange(darkState, lastDark, controller) }
    // The page is hidden while another app is stacked on it or the app leaves the foreground.
    val stacked = controller.stacked
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(controller, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> emitCoveredChange(true, lastHidden, controller)
                // On resume the page stays hidden if another app is still stacked on it.
                Lifecycle.Event.ON_RESUME -> emitCoveredChange(controller.stacked != null, lastHidden, controller)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Stacking or unstacking an app updates the covered state as well.
    LaunchedEffect(controller, stacked) { emitCoveredChange(stacked != null, lastHidden, controller) }
    // Keyed on the toast text, so a new toast restarts the clearing delay.
    LaunchedEffect(controller.toast) { if (controller.toast != null) clearToastAfterDelay(controller) }

    // This is off while an app is stacked, so back belongs to the stacked screen.
    BackHandler(stacked == null) { goBack(controller, back, web) }

    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar(
            controller.title,
            { goBack(controller, back, web) },
            actions = {
                controller.navButton?.let { button ->
                    TitleBarTextButton(button.text.ifEmpty { "···" }) { controller.emit("navRightButtonClick") }
                }
                IconButton48(R.drawable.ic_close, onClick = back)
            },
        )
        val phase = controller.phase
        if (phase == Phase.Loading) ProgressLine(controller.progress)
        Box(Modifier.fillMaxSize()) {
            // The factory hands over the existing WebView instead of creating one.
            web.value?.let { view ->
                AndroidView(factory = { view.view }, modifier = Modifier.fillMaxSize())
            }
            when (phase) {
                // The loader covers the WebView with the surface colour until the page is loaded.
                Phase.Preparing, Phase.Loading -> LoadingState(modifier = Modifier.background(c.surface))
                Phase.Loaded -> Unit
                is Phase.Failed -> EmptyState(
                    R.drawable.ic_cloud_off,
                    phase.title,
                    listOfNotNull(phase.description, phase.code).joinToString("\n"),
                    "重新加载",
                    { controller.onReload() },
                    Modifier.background(c.surface),
                )
            }
            // An empty loading text shows the busy mask without a caption.
            controller.loadingShown?.let { BusyMask(it.ifEmpty { null }) }
        }
    }

    // The title is dropped when empty, and the cancel button appears only when the page asked for
    // it.
    controller.modal?.let { modal ->
        val close = ContainerResetAction(controller, 0)
        AskDialog(
            modal.title.ifEmpty { null },
            modal.content,
            modal.confirmText,
            ModalRequestAction(modal, { close() }, 0),
            ModalRequestAction(modal, { close() }, 1),
            cancel = if (modal.showCancel) modal.cancelText else null,
        )
    }
    controller.scan?.let { request ->
        ScanOverlay(request, canRead = true) { controller.scan = null }
    }
    controller.contactPicker?.let { request ->
        ContactPickerSheetContent(account, request) { controller.contactPicker = null }.Content()
    }
    controller.conversationPicker?.let { request ->
        ConversationPickerSheetContent(account, request) { controller.conversationPicker = null }.Content()
    }
    controller.orgMemberPicker?.let { request ->
        OrgMemberPickerSheet(account, request, emptyList(), false, {}) { controller.orgMemberPicker = null }
    }
    controller.shareConfirm?.let { request ->
        ShareConfirmSheet(request) { controller.shareConfirm = null }
    }
    controller.videoSource?.let { request ->
        ActionSheet(
            VideoSourceCallback(request, { controller.videoSource = null }, 2),
            listOf(
                SheetAction("拍摄", onClick = VideoSourceCallback(request, { controller.videoSource = null }, 0)),
                SheetAction("从相册选择", onClick = VideoSourceCallback(request, { controller.videoSource = null }, 1)),
            ),
        )
    }
    controller.videoPick?.let { request ->
        val done = { controller.videoPick = null }
        // Both launchers stay registered only while videoPick is set. launchVideoPick decides
        // which one to start.
        val capture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            VideoPickResultCallback(request, done, 0).invoke(it)
        }
        val album = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
            VideoPickResultCallback(request, done, 1).invoke(it)
        }
        LaunchedEffect(request) { launchVideoPick(request, capture, album, done) }
    }
    controller.imagePick?.let { request ->
        // The sources the page allows: the album page (with its camera) or the camera alone.
        MediaPicker(MediaPickRequest(request.count, album = request.album, camera = request.camera)) { picked ->
            request.result.complete(picked?.uris?.ifEmpty { null })
            controller.imagePick = null
        }
    }
    controller.web.permissionAsk?.let { ask ->
        val done = WebFeatureResetAction(controller.web, 1)
        // The grant map goes back to the page before the ask is cleared.
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            ask.result.complete(granted)
            done()
        }
        LaunchedEffect(ask) { permissionAskLaunch(launcher, ask, done) }
    }
    controller.web.fileChoose?.let { request ->
        FileChooser(request, WebFeatureResetAction(controller.web, 0))
    }
    controller.web.downloaded?.let { file ->
        val done = WebFeatureResetAction(controller.web, 2)
        // Opening clears the dialog first. A file with no local copy stops there, and a failure to
        // start the chooser is swallowed.
        DownloadedDialog(file, done) {
            done()
            val local = file.file ?: return@DownloadedDialog
            runCatching {
                context.startActivity(
                    Intent.createChooser(account.graph.media.openIntent(local, file.mime), null)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
    controller.location?.let { place ->
        LaunchedEffect(place) {
            // The location is cleared before navigating, so the effect opens the map page only
            // once. Name and address are URI-encoded for the query string.
            controller.location = null
            openApp(
                "location/view?lat=${place.latitude}&lng=${place.longitude}&name=${Uri.encode(place.name)}&address=${Uri.encode(place.address)}",
            )
        }
    }
    controller.toast?.let { text ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ImToast(text) }
    }
    // The stacked app is drawn last, over everything else here. Its back clears stacked, which
    // shows this page again.
    stacked?.let { target ->
        Box(Modifier.fillMaxSize().background(c.surface).padding(0.dp)) {
            AppContainerScreen(app, account, target.appId, target.path, { controller.stacked = null }, openApp, target.code)
        }
    }
}

/** The load progress of the page (0..100) as a thin line under the title bar; nothing at 0 or 100. */
@Composable
fun ProgressLine(progress: Int) {
    // Values outside 1..99 draw nothing. A progress of 45, for example, draws the line at 0.45.
    if (progress !in 1..99) return
    androidx.compose.material3.LinearProgressIndicator(
        progress = { progress / 100f },
        modifier = Modifier.fillMaxWidth().height(2.dp),
        color = LocalImColors.current.accent,
        trackColor = LocalImColors.current.surface,
    )
}
