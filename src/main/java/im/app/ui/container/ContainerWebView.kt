/*
 * Hosts the container's WebView and bridges page JavaScript to ContainerController. Bridge
 * messages are decoded in handle(), dispatched on the calls supervisor job, and answered on the
 * main thread by ContainerWebViewRunnable, which routes each reply from its ticket and the shared
 * BridgeReplies generation. Every load and page start bumps that generation, so replies meant for
 * an earlier document are dropped. Main-frame navigation, window.open and request interception all
 * go through the controller's allow check. The legacy bridge also takes only calls carrying the
 * view's bridgeToken, which only the injected script holds. A timeout, a load error or
 * render-process loss puts the controller in a Failed phase.
 */
package im.app.ui.container

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import im.core.jsapi.BlockedUrl
import im.core.jsapi.Decoded
import im.core.jsapi.ExternalLinks
import im.core.jsapi.JsProtocol
import im.core.jsapi.JsRequest
import im.core.jsapi.JsResult
import im.core.jsapi.WebCapabilities
import im.core.model.ImLog

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** WebView + 桥：调度 JS 请求、收发回执、清理。
 *  - modern：回执走 WebMessageListener 的 reply proxy，不注入桥脚本
 *  - legacy：@JavascriptInterface 调用（须带注入脚本持有的 bridgeToken），回执经 evaluateJavascript 送回当前文档。 */
class ContainerWebView(
    context: Context,
    val controller: ContainerController,
    val scope: CoroutineScope,
) {
    /**
     * The one WebView everything here drives; destroy() detaches and destroys it.
     */
    val view = WebView(context).apply {
        // 全屏，隐藏滚动条。
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overScrollMode = View.OVER_SCROLL_ALWAYS
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    /**
     * UI-thread handler; bridge and interception callbacks arrive on other threads and post their
     * WebView work here.
     */
    val main = Handler(Looper.getMainLooper())

    /// Bridge JS snippet, injected on the legacy path when a page starts and finishes.
    var script: String = ""

    /// Per-view secret handed to the bridge script; legacy bridge calls must carry it.
    val bridgeToken: String = UUID.randomUUID().toString()

    inner class Chrome : WebChromeClient() {
        // window.open gets a throwaway probe WebView: its first navigation goes through
        // the container's rules, then the probe is destroyed.
        override fun onCreateWindow(view: WebView, dialog: Boolean, gesture: Boolean, resultMsg: Message): Boolean {
            // Returning false tells WebView that no window was created.
            val probe = runCatching { WebView(view.context) }.getOrElse {
                ImLog.sink.log('W', "ContainerWebView", "create window probe failed", it)
                return false
            }
            // Idempotent; the destroy is posted rather than run, so dispose() can be called from
            // inside the probe's own callbacks.
            var disposed = false
            fun dispose() {
                if (disposed) return
                disposed = true
                main.post { probe.destroy() }
            }
            probe.webViewClient = object : WebViewClient() {
                // A URL can arrive through both shouldOverrideUrlLoading and onPageStarted; this
                // flag makes only the first one count.
                private var handled = false

                private fun open(url: String) {
                    if (handled) return
                    handled = true
                    // External links go to controller.external with callback 3, which loads the
                    // URL handed back if it is allowed; other URLs open in the main view only if
                    // allowed.
                    when (ExternalLinks.kindOf(url)) {
                        ExternalLinks.Kind.EXTERNAL ->
                            controller.external.offer(url, ContainerWebViewCallback<String, Unit>(this@ContainerWebView, 3))
                        else -> if (controller.isAllowed(url)) this@ContainerWebView.view.loadUrl(url)
                        else blocked(url)
                    }
                    dispose()
                }

                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                    open(request.url.toString())
                    return true
                }

                override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
                    open(url)
                }

                /// 渲染进程被杀不该拖垮本进程。
                override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                    ImLog.sink.log('W', "ContainerWebView", "window probe render process gone, crashed=${detail.didCrash()}", null)
                    handled = true
                    dispose()
                    return true
                }
            }
            // Destroys the probe after 5 seconds if the new window never navigates.
            main.postDelayed({ dispose() }, 5_000)
            (resultMsg.obj as WebView.WebViewTransport).webView = probe
            resultMsg.sendToTarget()
            return true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            controller.progress = newProgress
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            val web = controller.web
            val host = web.controller
            val app = host.app
            // Prompts only for a loaded app whose origin is allowed and which holds the
            // device.location scope; otherwise the request is refused without remembering the
            // answer.
            if (app != null && host.isAllowed(origin) && "device.location" in app.scopes) {
                web.onGeolocationPrompt(callback, origin)
                return
            }
            callback.invoke(origin, false, false)
        }

        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: WebChromeClient.FileChooserParams,
        ): Boolean {
            val web = controller.web
            // A null accept-types array counts as none.
            val plan = WebCapabilities.planFileChooser(
                params.acceptTypes?.toList() ?: emptyList(),
                params.isCaptureEnabled,
                params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
            )
            // A chooser still open is answered with nothing before the new one replaces it.
            web.fileChoose?.result?.complete(null)
            val request = FileChooseRequest(plan)
            web.fileChoose = request
            // Returning true commits to answering the callback; the coroutine passes on whatever
            // the request resolves to, null included.
            web.scope.launch { callback.onReceiveValue(request.result.await()?.toTypedArray()) }
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            val web = controller.web
            val app = web.controller.app
            var granted: List<String> = emptyList()
            // Only camera capture can be granted, and only for a loaded app, an allowed origin and
            // the device.camera scope. A request for video and audio yields granted =
            // [VIDEO_CAPTURE] alone.
            if (app != null && web.controller.isAllowed(request.origin.toString())) {
                val resources = request.resources.toList()
                if ("device.camera" in app.scopes && "android.webkit.resource.VIDEO_CAPTURE" in resources) {
                    granted = listOf("android.webkit.resource.VIDEO_CAPTURE")
                }
            }
            // Anything left ungranted, such as a microphone-only request, is logged and denied at
            // once.
            if (granted.isEmpty()) {
                ImLog.sink.log('W', "WebFeatures", "deny ${request.resources.joinToString(", ")} for ${request.origin}", null)
                request.deny()
                return
            }
            web.onPermissionRequest(request, granted)
        }
    }
    /**
     * Child of the scope's job, so cancelling the scope reaches it. As a supervisor, one failed
     * call leaves the others running, and destroy() cancels them all.
     */
    val calls = SupervisorJob(scope.coroutineContext[Job])

    /**
     * Input that is not a JSON object with a string id and a string api is only logged, since
     * there is no id to answer. Absent or null params read as an empty object. Any other
     * non-object, such as {"id":"7","api":"x","params":[1]}, gets error 2 "invalid params" for id
     * 7.
     */
    fun handle(raw: String, ticket: ReplyTicket?) {
        val obj = runCatching { JsProtocol.json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
        val decoded: Decoded? = run decode@{
            if (obj == null) return@decode null
            val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: return@decode null
            val api = (obj["api"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: return@decode null
            val params = when (val p = obj["params"]) {
                null, is JsonNull -> JsonObject(emptyMap())
                is JsonObject -> p
                else -> return@decode Decoded.Invalid(id)
            }
            Decoded.Call(JsRequest(id, api, params))
        }
        when (decoded) {
            null -> ImLog.sink.log('W', "ContainerWebView", "malformed bridge message", null)
            is Decoded.Invalid -> {
                val reply = JsProtocol.encodeResult(decoded.id, JsResult.Err(2, "invalid params"))
                main.post(ContainerWebViewRunnable(ticket, this, reply))
            }
            is Decoded.Call -> {
                scope.launch(calls) {
                    // A null dispatch result sends no reply; otherwise the encoded result is
                    // posted to main with the caller's ticket.
                    val result = controller.dispatch(decoded.request) ?: return@launch
                    main.post(ContainerWebViewRunnable(ticket, this@ContainerWebView, JsProtocol.encodeResult(decoded.request.id, result)))
                }
            }
        }
    }

    fun blocked(url: String) {
        val text = BlockedUrl.text(url)
        // Logs only the text after the first full-width colon, or "?" if there is none, while the
        // toast shows all of it.
        ImLog.sink.log('W', "ContainerWebView", "navigation blocked: " + text.substringAfter('：', "?"), null)
        controller.setToast(text)
    }

    private fun fail(code: String) {
        timeout?.cancel()
        controller.phase = Phase.Failed(code)
    }

    /// Reply routing state: the document generation, bumped on each navigation, and
    /// the latest reply proxy.
    val replies = BridgeReplies()
    /**
     * Callback 2, installed as the reveal's whenDrawn; destroy() clears whenDrawn only while it is
     * still this one.
     */
    val waitDrawn: (() -> Unit) -> Unit = ContainerWebViewCallback<() -> Unit, Unit>(this, 2)

    init {
        controller.reveal.whenDrawn = waitDrawn
    }

    /**
     * Bumps the reveal and reply generations, so tickets from the old document stop matching. Then
     * releases any loading hold, enters Loading and arms the timeout before calling loadUrl.
     */
    fun load(url: String) {
        controller.reveal.gen++
        val loading = controller.loading
        if (loading.keep != null) {
            loading.keep = null
            loading.roots(loading.skipNames)
        }
        controller.phase = Phase.Loading
        replies.docGen++
        committedUrl = url
        startTimeout()
        view.loadUrl(url)
    }

    /**
     * Stops timers, running calls, the draw fallback and reply routes first. Then unhooks the
     * WebView, removes it from its parent and destroys it.
     */
    fun destroy() {
        timeout?.cancel()
        calls.cancel()
        drawFallback?.let(main::removeCallbacks)
        drawFallback = null

        val reveal = controller.reveal
        if (reveal.whenDrawn === waitDrawn) reveal.whenDrawn = null
        controller.sendToPage = null
        replies.latest = null
        view.stopLoading()
        view.setDownloadListener(null)
        view.webChromeClient = null
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    private var timeout: Job? = null

    /** Fails the page if it is still loading after 15 seconds. */
    fun startTimeout() {
        // Each call restarts the 15 seconds. When they run out the page fails only if it is still
        // Loading; onPageFinished or fail() cancel the timer earlier.
        timeout?.cancel()
        timeout = scope.launch {
            delay(15_000L)
            if (controller.phase == Phase.Loading) {
                view.stopLoading()
                fail("NET-TIMEOUT")
            }
        }
    }

    /** URL of the last committed navigation. Gates the legacy bridge. */
    @Volatile
    private var committedUrl: String = ""

    /// True when the bridge runs over WebMessageListener; the legacy script injection
    /// is then skipped and page-initiated replies go through the latest reply proxy.
    var modern = false

    var isSetUp = false

    /**
     * Request id for postVisualStateCallback, bumped on each draw wait.
     */
    var drawSeq = 0L
    /// Fallback for whenDrawn in case the visual-state callback never arrives.
    /// Cleared on re-arm and destroy.
    var drawFallback: Runnable? = null

    inner class Client : WebViewClient() {
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            // Tracks each history update, both for the legacy bridge's allow check and for back
            // navigation.
            committedUrl = url
            controller.canGoBack = view.canGoBack()
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Only the legacy path injects the bridge script.
            if (!modern && controller.isAllowed(url)) view.evaluateJavascript(script, null)
            controller.pageReady()
            timeout?.cancel()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // load() bumps this too, so a ticket taken before load() never matches the page it
            // starts.
            replies.docGen++
            // Release a pending loading hold, as load() does.
            val loading = controller.loading
            if (loading.keep != null) {
                loading.keep = null
                loading.roots(loading.skipNames)
            }
            committedUrl = url
            // Once Loaded, later page starts do not re-arm the timeout.
            if (controller.phase != Phase.Loaded) startTimeout()
            // The legacy path injects here as well, in case onPageFinished never fires.
            if (!modern && controller.isAllowed(url)) view.evaluateJavascript(script, null)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            // Main frame only. WebView error codes are negative, so ERROR_HOST_LOOKUP (-2) becomes
            // NET-2.
            val code = "NET-${-error.errorCode}"
            fail(code)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // A main-frame 404, for example, fails the page as HTTP-404.
            if (!request.isForMainFrame || errorResponse.statusCode < 400) return
            // The 403 we answer for a blocked main-frame request is not a page failure.
            if (errorResponse.statusCode == 403 && !controller.isAllowed(request.url.toString())) return
            fail("HTTP-${errorResponse.statusCode}")
        }

        /**
         * 渲染进程被杀（OOM/崩溃）：返回 true，不让它拖垮本进程；
         * 页面标记为失败并关闭容器。
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            ImLog.sink.log('W', "ContainerWebView", "render process gone, crashed=${detail.didCrash()}", null)
            fail("WEB-GONE")
            // fail runs first, so the phase already reads Failed when onClose is called.
            controller.onClose()
            return true
        }

        /**
         * Runs off the UI thread, which is why blocked() is posted. A failure while serving a tmp
         * file becomes a not-found response, and a disallowed main-frame URL gets an empty 403.
         * Everything else, subframes included, returns null and loads normally.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            val files = controller.files
            val headers = request.requestHeaders ?: emptyMap()
            // Files under the host's tmp prefix are served locally by HostFiles.
            val response = if (!url.startsWith("https://im-host.invalid/tmp/")) {
                null
            } else {
                try {
                    files.respondFile(url, headers)
                } catch (e: Exception) {
                    ImLog.sink.log('W', "HostFiles", "respond failed", e)
                    HostFiles.notFound()
                }
            }
            response?.let { return it }
            if (request.isForMainFrame && !controller.isAllowed(url)) {
                main.post { blocked(url) }
                return WebResourceResponse(
                    "text/plain", "utf-8", 403, "Forbidden", emptyMap(),
                    "".byteInputStream(),
                )
            }
            return null
        }

        /**
         * WebView.shouldOverrideUrlLoading：【安全边界 — 不可删】任何页面内导航都先过
         * 本地 allow-list。外部链接交给 controller.external 处理。
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations proceed. Main-frame ones are consumed when external or blocked,
            // and return false when allowed.
            if (!request.isForMainFrame) return false
            val url = request.url.toString()
            return when (ExternalLinks.kindOf(url)) {
                ExternalLinks.Kind.EXTERNAL -> {
                    // Callback 4 loads the handed-back URL if it is allowed, or else reports it
                    // blocked.
                    controller.external.offer(url, ContainerWebViewCallback<String, Unit>(this@ContainerWebView, 4)); true
                }
                else -> if (controller.isAllowed(url)) false else {
                    blocked(url); true
                }
            }
        }
    }

    inner class LegacyBridge {
        @JavascriptInterface
        fun invoke(json: String, token: String?) {
            // Only the bridge script, on an allowed URL, may call the bridge. Every frame, a
            // foreign subframe too, sees this interface; only the script holds the token.
            if (token != bridgeToken || !controller.isAllowed(committedUrl)) {
                ImLog.sink.log('W', "ContainerWebView", "ignored legacy bridge call on $committedUrl", null)
                return
            }
            // The ticket has no proxy, so the reply returns by evaluateJavascript only while
            // docGen is unchanged. A ticket taken at 4 is dropped once the page restarts and
            // docGen reaches 5.
            val ticket = ReplyTicket(proxy = null, docGen = replies.docGen)
            main.post(ContainerWebViewRunnable(this@ContainerWebView, json, ticket))
        }
    }
}
