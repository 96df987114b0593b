/*
 * Governs the captcha WebView. It sets paintedState once content shows, and turns a main-frame
 * load error or loss of the renderer into a Failed result through finishCaptchaPage. Requests pass
 * only over https to the asset host or a host under Captcha.SUFFIXES. Asset-host requests are
 * served by the WebViewAssetLoader and other allowed hosts go to the network. Every top-level
 * navigation the page starts is refused.
 */
package im.app.ui.login

import android.os.Handler
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.webkit.WebViewAssetLoader
import im.core.model.ImLog
import im.core.presentation.Captcha
import im.core.presentation.CaptchaResult
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

internal class CaptchaWebViewClient(
    private val loader: WebViewAssetLoader,
    private val paintedState: MutableState<Boolean>,
    private val main: Handler,
    private val done: AtomicBoolean,
    private val onResult: MutableState<CaptchaResult?>,
) : WebViewClient() {
    /**
     * Whichever of these two callbacks comes first sets paintedState; the later one writes the
     * same value again.
     */
    override fun onPageCommitVisible(
        view: WebView,
        url: String,
    ) {
        paintedState.value = true
    }

    override fun onPageFinished(
        view: WebView,
        url: String,
    ) {
        paintedState.value = true
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // WebView reports errors for sub-resources too; only a main-frame failure ends the page.
        if (request.isForMainFrame) {
            ImLog.sink.log('W', "Captcha", "page load error ${error.errorCode}", null)
            // Posted through the main handler, the same path CaptchaBridge uses for its results.
            main.post { finishCaptchaPage(done, onResult, CaptchaResult.Failed()) }
        }
    }

    // Returning true keeps the app alive after the renderer is gone; the captcha then counts as failed.
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        ImLog.sink.log('W', "Captcha", "render process gone, crashed=${detail.didCrash()}", null)
        // Unlike onReceivedError, this calls finishCaptchaPage directly instead of posting it.
        finishCaptchaPage(done, onResult, CaptchaResult.Failed())
        return true
    }

    // Only https requests to the asset host or to an allowed captcha host suffix pass;
    // everything else is answered with an empty 403.
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val uri = request.url
        val scheme = uri.scheme
        val host = uri.host
        // The host is lowercased and stripped of trailing dots before matching, so "X.TEST."
        // compares as "x.test"; a suffix matches itself or any subdomain, so suffix x.test allows
        // a.x.test but not ax.test. Null hosts and non-https schemes such as data or file are
        // always blocked.
        if (!scheme.equals("https", ignoreCase = true) ||
            host == null ||
            host.lowercase(Locale.ROOT).trimEnd('.') != "appassets.androidplatform.net" &&
            Captcha.SUFFIXES.none { (host.lowercase(Locale.ROOT).trimEnd('.')).let { h -> h == it || h.endsWith(".$it") } }
        ) {
            ImLog.sink.log('I', "Captcha", "blocked ${uri.scheme}://${uri.host}", null)
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                403,
                "Blocked",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
        return if (uri.host.equals("appassets.androidplatform.net", ignoreCase = true)) {
            loader.shouldInterceptRequest(uri)
        } else {
            // Null lets the WebView fetch an allowed captcha host from the network itself.
            null
        }
    }

    /**
     * Returning true cancels every main-frame navigation the page starts, while subframe
     * navigations proceed; the initial loadUrl in loadCaptchaPage does not come through here.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ) = request.isForMainFrame
}
