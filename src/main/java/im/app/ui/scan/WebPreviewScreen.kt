/*
 * The in-app web preview (links from chats, scans and the privacy notice): a title bar over a
 * WebView on the url. The page's camera, microphone and location requests go through
 * WebPreviewAsks (per-origin decision dialog, then the system prompt); its file chooser opens the
 * system document picker. Leaving the screen answers whatever is still pending and destroys the
 * WebView (AccountNavDisposable, classId 8).
 */
package im.app.ui.scan

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import im.app.AccountNavDisposable
import im.app.ui.components.AskDialog
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Toasts
import im.app.ui.container.FileChooseRequest
import im.app.ui.container.ProgressLine
import im.app.ui.container.fileChooserFinish
import im.app.ui.container.permissionAskLaunch
import im.app.ui.theme.LocalImColors
import im.core.jsapi.WebCapabilities
import im.core.jsapi.WebPreviewPermissions
import kotlinx.coroutines.launch

/** 网页预览：标题栏 + WebView；返回键先在页内后退。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebPreviewScreen(url: String, onBack: () -> Unit) {
    val c = LocalImColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val progress = remember { mutableIntStateOf(0) }
    val fileChoose = remember { mutableStateOf<FileChooseRequest?>(null) }
    val asks = remember { WebPreviewAsks(context, scope) { Toasts.show(it) } }
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, t: String?) { title.value = t.orEmpty() }

                override fun onProgressChanged(view: WebView, p: Int) { progress.intValue = p }

                override fun onPermissionRequest(request: PermissionRequest) {
                    val kinds = request.resources.mapNotNullTo(LinkedHashSet()) {
                        when (it) {
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> WebPreviewPermissions.Kind.CAMERA
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> WebPreviewPermissions.Kind.MICROPHONE
                            else -> null
                        }
                    }
                    if (kinds.isEmpty()) { request.deny(); return }
                    asks.request(PreviewAsk(request.origin.toString(), kinds) { ok ->
                        if (ok) request.grant(request.resources) else request.deny()
                    })
                }

                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    asks.request(PreviewAsk(origin, setOf(WebPreviewPermissions.Kind.LOCATION)) { ok -> callback.invoke(origin, ok, false) })
                }

                override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                    val request = FileChooseRequest(
                        WebCapabilities.planFileChooser(
                            params.acceptTypes.orEmpty().toList(), params.isCaptureEnabled, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                        ),
                    )
                    fileChoose.value = request
                    scope.launch {
                        val uris = request.result.await()
                        callback.onReceiveValue(if (uris.isNullOrEmpty()) null else uris.toTypedArray())
                    }
                    return true
                }
            }
            loadUrl(url)
        }
    }
    DisposableEffect(webView) { AccountNavDisposable(asks, webView, fileChoose, 8) }
    val back = { if (webView.canGoBack()) webView.goBack() else onBack() }
    androidx.activity.compose.BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar(title.value, back)
        ProgressLine(progress.intValue)
        AndroidView({ webView }, Modifier.fillMaxWidth().weight(1f))
    }
    fileChoose.value?.let { request ->
        val done = { fileChoose.value = null }
        val docs = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { fileChooserFinish(request, done, it) }
        LaunchedEffect(request) {
            runCatching { docs.launch(request.plan.mimeTypes.toTypedArray()) }.onFailure { fileChooserFinish(request, done, null) }
        }
    }
    WebPreviewAskHost(asks)
}

/** 网页权限：先问用户是否允许该网页使用，允许后再补齐系统权限。 */
@Composable
internal fun WebPreviewAskHost(asks: WebPreviewAsks) {
    asks.current?.let { ask ->
        val what = ask.kinds.joinToString("、") {
            when (it) {
                WebPreviewPermissions.Kind.LOCATION -> "位置"
                WebPreviewPermissions.Kind.CAMERA -> "相机"
                WebPreviewPermissions.Kind.MICROPHONE -> "麦克风"
            }
        }
        AskDialog("网页请求权限", "${ask.origin} 想要使用你的$what", "允许", { asks.answer(true) }, { asks.answer(false) }, "拒绝")
    }
    asks.systemAsk?.let { ask ->
        val done = { asks.systemAsk = null }
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            ask.result.complete(granted)
            done()
        }
        LaunchedEffect(ask) { permissionAskLaunch(launcher, ask, done) }
    }
}
