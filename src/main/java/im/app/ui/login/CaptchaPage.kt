/*
 * The captcha overlay that GroupQr.send asks through CaptchaPrompter: the captcha page (the
 * captcha.html asset served over https by WebViewAssetLoader) in a dialog, whose first result
 * answers the prompter.
 */
package im.app.ui.login

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import im.app.ui.components.ScrimDialog
import im.app.ui.components.Spinner
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CaptchaResult
import java.util.concurrent.atomic.AtomicBoolean

/** 人机验证浮层：[CaptchaPrompter] 有待答的 appId 时在对话框里打开验证页，结果交回等待的一方。 */
@Composable
fun CaptchaOverlay(prompter: CaptchaPrompter) {
    // Nothing is drawn while the prompter has no appId waiting.
    val appId = prompter.appId ?: return
    // Keying on round throws away the result state and the done flag of an earlier round, so each
    // request starts with fresh ones.
    key(prompter.round) {
        val result = remember { mutableStateOf<CaptchaResult?>(null) }
        // Each time the result changes to non-null, it completes the prompter's waiter, if there
        // is one.
        LaunchedEffect(result.value) { result.value?.let { prompter.waiter?.complete(it) } }
        // done lets exactly one result through per round, whether it comes from the page, the
        // cancel text or dismissing the dialog.
        val done = remember { AtomicBoolean(false) }
        // Outside taps do not close the dialog; its dismiss callback counts as Cancelled.
        ScrimDialog({ finishCaptchaPage(done, result, CaptchaResult.Cancelled) }, dismissOnClickOutside = false) {
            CaptchaPage(appId, done, result)
        }
    }
}

/**
 * 验证页：资源里的 captcha.html 经 [WebViewAssetLoader] 以 https 打开，页面通过 [CaptchaBridge] 报告结果。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun CaptchaPage(appId: String, done: AtomicBoolean, onResult: MutableState<CaptchaResult?>) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val ready = remember { mutableStateOf(false) }
    val painted = remember { mutableStateOf(false) }
    val main = remember { Handler(Looper.getMainLooper()) }
    // The appId must be non-empty and made only of letters, digits, '-' or '_'. For example,
    // "abc-1" passes and "a b" fails; isLetterOrDigit also accepts letters outside ASCII.
    val valid = appId.isNotEmpty() && appId.all { it.isLetterOrDigit() || it == '-' || it == '_' }
    LaunchedEffect(Unit) {
        // An invalid id is rejected at once, and a valid one gets failIfNotReady with the ready
        // flag.
        if (!valid) rejectInvalidAppId(done, onResult) else failIfNotReady(ready, done, onResult)
    }
    // With an invalid id, no WebView is ever created.
    if (!valid) return
    val loader = remember {
        // The loader maps the /assets/ path on its https origin to the app's assets.
        WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context)).build()
    }
    Box(
        Modifier.fillMaxWidth().height(420.dp).padding(horizontal = 20.dp).background(colors.surface),
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    // The client receives painted, which hides the spinner, along with done and
                    // onResult, so it can also finish the page.
                    webViewClient = CaptchaWebViewClient(loader, painted, main, done, onResult)
                    // The page reaches this bridge as window.captcha; main is handed in because
                    // JavaScript interface calls do not arrive on the main thread.
                    addJavascriptInterface(CaptchaBridge(main, ready, done, onResult), "captcha")
                    loadCaptchaPage(this, appId)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        if (!painted.value) Spinner()
        Text(
            "取消",
            Modifier.align(Alignment.TopEnd).padding(12.dp).clickable { finishCaptchaPage(done, onResult, CaptchaResult.Cancelled) },
            color = colors.link,
            style = ImType.caption,
        )
    }
}

/** 结束验证页：只有第一个结果算数。 */
internal fun finishCaptchaPage(done: AtomicBoolean, onResult: MutableState<CaptchaResult?>, result: CaptchaResult) {
    // compareAndSet switches done only once; any later call, from any thread, finds it already
    // true and leaves the result as it is.
    if (done.compareAndSet(false, true)) onResult.value = result
}

