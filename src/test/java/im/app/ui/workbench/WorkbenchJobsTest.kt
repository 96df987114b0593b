/*
 * Drives the app under Robolectric against the shared test server's store. Each test signs in,
 * builds a MainActivity, finds Compose semantics nodes across every window and taps or types by
 * the exact text they show. It then checks the result either in the store or in the JavaScript
 * last evaluated into a shadow WebView. Mini-app tests open 审批 from the workbench through
 * openApproval, then send JSON calls through its LegacyBridge with the page's token and match each
 * answer by its id. The store is shared across tests, so every access locks it, and tests that add
 * apps, scopes, announcements or events undo them afterwards.
 */
package im.app.ui.workbench

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import im.app.ParkedJobsTest
import im.app.MainActivity
import im.app.TestServer
import im.app.app
import im.app.windows
import im.app.windowNodes
import im.app.nodes
import im.app.signIn
import im.app.waitFor
import im.core.jsapi.JsRequest
import im.core.jsapi.JsResult
import im.app.ui.container.ContainerController
import im.app.ui.container.ContainerWebView
import im.stub.server.Announcement
import im.stub.server.App
import im.stub.server.Event
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The workbench part's jobs from the home page: the workbench tab, a mini app, announcements, the calendar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The WeChat open SDK's classes come without stack map frames, which the JVM's verifier wants; instrumented, they get them.
@org.robolectric.annotation.Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class WorkbenchJobsTest : ParkedJobsTest() {
    /**
     * Re-read on each use, so every access goes to whatever store TestServer.server holds at that
     * moment.
     */
    private val store get() = TestServer.server.store
    /**
     * Id of the first stored user with that exact phone; first throws if none matches, so an
     * unknown phone fails the test at once.
     */
    private fun userId(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone }.id }


    /**
     * Every WebView in any window, found by a depth-first walk of each window's view tree.
     */
    private fun webViews(): List<WebView> {
        // A WebView is taken whole without looking inside it; a view that is neither a WebView nor
        // a ViewGroup yields an empty list.
        fun find(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
        return windows().flatMap { find(it) }
    }

    /**
     * The first WebView in window order, or null while no mini app page is open.
     */
    private fun webView(): WebView? = webViews().firstOrNull()

    /**
     * One string per semantics node that carries text, with a node's several text parts joined by
     * ", "; nodes without text are dropped.
     */
    private fun shown() = windowNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }

    /** Lets started animations (page transitions, sheets) run to their end. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Waits until some node's text equals [text] exactly; a substring is not enough.
     */
    private fun see(text: String) = try {
        waitFor { text in shown() }
    } catch (e: IllegalStateException) {
        // A timed-out waitFor surfaces as IllegalStateException, which is rethrown with everything
        // on screen to show what was there instead.
        error("\"$text\" not shown: ${shown()}")
    }

    /**
     * Number of nodes in this subtree, the node itself included; a leaf counts 1, so an ancestor
     * always counts more than any node below it.
     */
    private fun SemanticsNode.size(): Int = 1 + children.sumOf { it.size() }
    /**
     * True when this node or any descendant has a text part equal to [t].
     */
    private fun SemanticsNode.shows(t: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true || children.any { it.shows(t) }

    /** Clicks the innermost clickable node that shows [text], in whichever window; the last one shown wins a tie. */
    private fun tap(text: String) {
        see(text)
        // Every clickable ancestor of the text also shows it, so the smallest subtree is the
        // innermost clickable, such as a list row rather than the whole list.
        val target = windowNodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(text) }
            .minByOrNull { it.size() } ?: error("nothing clickable shows \"$text\": ${shown()}")
        // The click goes straight to the semantics action, and its Boolean result is ignored.
        target.config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the transition the click started finish, so the next lookup sees the new screen and
        // not the old one.
        settle()
    }

    /** Types [value] into the text field that shows [hint] (its placeholder or its text). */
    private fun type(hint: String, value: String) {
        // A field matches either through a placeholder or label it shows, or through its current
        // editable text; the second case is how anEventIsOpenedAndEdited finds the title field by
        // the title it already holds.
        fun fields() = windowNodes().filter { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                (n.shows(hint) || n.config.getOrNull(SemanticsProperties.EditableText)?.text == hint)
        }
        try {
            // Polled because the field may belong to a sheet or page that is still composing.
            waitFor { fields().isNotEmpty() }
        } catch (e: IllegalStateException) {
            error("no field shows \"$hint\": ${shown()}")
        }
        // Looked up again after the wait; minBy takes the innermost match.
        val field = fields().minBy { it.size() }
        // SetText replaces the field's whole content with [value]; it does not append to it.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /**
     * A fresh MainActivity taken through setup (create, start, resume), then settled so the home
     * page's first animations have finished.
     */
    private fun home() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /**
     * Calls ContainerController.handle directly, without any WebView: getEnv must come back Ok and
     * an unknown api name must come back Err with code 1000.
     */
    @Test
    fun theBridgeAnswersEnvUserInfoAndRejectsAnUnknownApi() {
        val session = signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val appId = synchronized(store) { store.work.apps.values.first { it.name == "审批" }.id }
        val graph = app().graph
        // The controller is built for 审批's id over the signed-in session and the app's graph.
        val controller = ContainerController(appId, "", activity, graph, session, session.scope, null)
        // ensureVisible may give null; !! makes that fail the test.
        val app = runBlocking { session.apps.ensureVisible(appId) }!!
        val env = runBlocking { controller.handle(app, JsRequest("1", "getEnv", buildJsonObject { })) }
        assertTrue(env is JsResult.Ok)
        val unknown = runBlocking { controller.handle(app, JsRequest("2", "noSuchApi", buildJsonObject { put("x", 1) })) }
        assertEquals(1000, (unknown as JsResult.Err).code)
    }

    /**
     * Runs through the whole bridge path: title, toast, user info, nav button, modal and opening a
     * chat, each checked on screen or in the answer.
     */
    @Test
    fun aMiniAppOpensFromTheWorkbenchAndItsPageTalksThroughTheBridge() {
        signIn()
        val peer = userId("13800000002")
        val homepage = synchronized(store) { store.work.apps.values.first { it.name == "审批" }.homepage }
        val page = openApproval(homepage)
        val web = page.web
        val bridge = page.bridge
        fun call(id: String, api: String, params: String) = page.call(id, api, params)
        // The answer's code 0 is checked, and so is the new title on screen.
        assertTrue(call("1", "setTitle", """{"title":"请假单"}""").contains("\"code\":0"))
        see("请假单")
        call("2", "showToast", """{"text":"已保存"}""")
        see("已保存")
        assertTrue(call("3", "getUserInfo", "{}").contains("张三"))
        // The right button's tap is not an answer to a call: it reaches the page as an evaluated
        // script that names navRightButtonClick.
        call("4", "setNavRightButton", """{"text":"提交"}""")
        tap("提交")
        waitFor { web.lastEvaluatedJavascript?.contains("navRightButtonClick") == true }
        // Sent with invoke rather than call because the answer only comes once the modal is
        // confirmed by the tap below.
        bridge.invoke("""{"id":"5","api":"showModal","params":{"title":"确认提交","content":"提交后不能修改"}}""", page.token)
        tap("确定")
        waitFor { web.lastEvaluatedJavascript?.contains("\"id\":\"5\"") == true }
        // Tapping 确定 has to yield confirmed true in the answer to id 5.
        assertTrue(web.lastEvaluatedJavascript.contains("\"confirmed\":true"))
        // Opening a chat by user_id has to land on a screen that shows the peer's name.
        assertTrue(call("6", "openConversation", """{"user_id":$peer}""").contains("\"code\":0"))
        see("李四")
    }

    /** The page of the app 审批 as the WebView holds it, the page's side of the bridge and the token its bridge script holds. */
    private class Page(val web: org.robolectric.shadows.ShadowWebView, val bridge: ContainerWebView.LegacyBridge, val token: String) {
        /**
         * Sends one call and returns the first evaluated script that names its id. Ids must be
         * unique within a test, because a reused id would match the earlier answer at once.
         */
        fun call(id: String, api: String, params: String): String {
            bridge.invoke("""{"id":"$id","api":"$api","params":$params}""", token)
            waitFor { web.lastEvaluatedJavascript?.contains("\"id\":\"$id\"") == true }
            return web.lastEvaluatedJavascript
        }
    }

    /** Opens 审批 from the workbench; its homepage is loaded with a one-time code the server hands out, and finishes loading. */
    private fun openApproval(homepage: String): Page {
        // Starts from a new home activity, so whatever an earlier call left on screen does not
        // matter.
        home()
        tap("工作台")
        tap("审批")
        lateinit var view: WebView
        try {
            // The WebView found is kept in view as a side effect of the condition, which holds
            // once its last loaded URL contains im_code=.
            waitFor { webView()?.also { view = it }?.let { shadowOf(it).lastLoadedUrl?.contains("im_code=") } == true }
        } catch (e: IllegalStateException) {
            error("no page loaded: ${webView()?.let { shadowOf(it).lastLoadedUrl }} ${shown()}")
        }
        val web = shadowOf(view)
        // The code is appended to the app's own homepage, so the URL still begins with it.
        assertTrue(web.lastLoadedUrl.startsWith(homepage))
        // The code is everything after im_code= up to the next & or the end of the URL.
        val code = Regex("im_code=([^&]+)").find(web.lastLoadedUrl)!!.groupValues[1]
        // The code has to be one the server issued and still holds.
        assertTrue(synchronized(store) { code in store.work.authCodes })
        // The shadow WebView records loads without running them, so the test reports the page
        // finished itself. That is what makes the container evaluate its bridge script, whose
        // token is read next.
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        // The bridge script injected into the page carries the token the page's calls go with.
        val token = Regex("\"token\":\"([^\"]+)\"").find(web.lastEvaluatedJavascript)!!.groupValues[1]
        settle()
        // The page's calls come in through the bridge interface and are answered into the page.
        return Page(web, web.getJavascriptInterface("__imBridge") as ContainerWebView.LegacyBridge, token)
    }

    /**
     * A call with a null token must change nothing, while a call with the right token still gets
     * its answer.
     */
    @Test
    fun aBridgeCallWithoutTheTokenOfThePagesBridgeScriptIsIgnored() {
        signIn()
        val page = openApproval(synchronized(store) { store.work.apps.values.first { it.name == "审批" }.homepage })
        // A frame the bridge script was not injected into has no token to send.
        page.bridge.invoke("""{"id":"1","api":"setTitle","params":{"title":"外来标题"}}""", null)
        // This answered call also gives the ignored call time to have shown its title, if it were
        // ever going to.
        assertTrue(page.call("2", "getUserInfo", "{}").contains("张三"))
        settle()
        assertTrue("外来标题" !in shown())
    }

    /**
     * Contact picking, conversation picking, sending into the picked chat and setting the app
     * badge, in that order.
     */
    @Test
    fun aMiniAppPicksAContactAndAConversationSendsToItAndSetsItsBadge() {
        val session = signIn()
        val peer = userId("13800000002")
        // The two users' one-to-one conversation from store.single, with a message from the peer
        // posted into it so it has something to list.
        val conv = synchronized(store) { store.single(session.userId, peer).also { store.post(it, peer, "text", im.stub.server.o("text" to "请审批")) } }
        val app = synchronized(store) { store.work.apps.values.first { it.name == "审批" } }
        val page = openApproval(app.homepage)
        // invoke rather than call, because the answer only arrives after the picker is confirmed.
        page.bridge.invoke("""{"id":"1","api":"chooseContact","params":{"multiple":true}}""", page.token)
        see("选择联系人")
        tap("李四")
        // The confirm label counts the selected entries, so with one contact picked it reads
        // 确定（1）.
        tap("确定（1）")
        waitFor { page.web.lastEvaluatedJavascript?.contains("\"id\":\"1\"") == true }
        assertTrue(page.web.lastEvaluatedJavascript.contains("\"user_id\":$peer"))
        page.bridge.invoke("""{"id":"2","api":"chooseConversation","params":{"multiple":true}}""", page.token)
        see("选择会话")
        tap("李四")
        tap("确定（1）")
        waitFor { page.web.lastEvaluatedJavascript?.contains("\"id\":\"2\"") == true }
        // The conversation picker answers with the picked conversation's cid.
        assertTrue(page.web.lastEvaluatedJavascript.contains("${conv.cid}"))
        // Sending only succeeds into a chat the user picked; the test at the end of this class
        // shows an unpicked one is refused.
        assertTrue(page.call("3", "sendMessage", """{"cid":${conv.cid},"content":{"text":"已提交请假单"}}""").contains("\"code\":0"))
        assertTrue(synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.text() == "已提交请假单" } })
        page.call("4", "setBadge", """{"count":3}""")
        // The badge is stored per user in the app's badges map, so the count 3 is read back under
        // the session's user id.
        assertEquals(3, synchronized(store) { app.badges[session.userId] })
    }

    /**
     * Shows the 欢迎来到工作台 banner on the workbench, then closes it with its close control and waits
     * for it to go.
     */
    @Test
    fun aPageBlockBannerShowsOnTheWorkbenchUntilClosed() {
        signIn()
        home()
        tap("工作台")
        // The other tests' events of today fill the screen: the banner, arriving after the list's first layout, stands above its top.
        waitFor { windowNodes().forEach { it.config.getOrNull(SemanticsActions.ScrollToIndex)?.action?.invoke(0) }; "欢迎来到工作台" in shown() }
        val text = windowNodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "欢迎来到工作台" } == true }
        // The close control is taken to be the first clickable child of the banner text's parent.
        val close = text.parent!!.children.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        close.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { "欢迎来到工作台" !in shown() }
    }

    /**
     * Dialling, vibration, opening a stacked app at a path and closing, each checked through the
     * Android shadows.
     */
    @Test
    fun aMiniAppDialsVibratesOpensAnotherAppAndCloses() {
        signIn()
        val app = synchronized(store) { store.work.apps.values.first { it.name == "审批" } }
        val page = openApproval(app.homepage)
        page.call("1", "makePhoneCall", """{"phone":"010-12345678"}""")
        // nextStartedActivity takes the oldest recorded start off the application's queue.
        val dial = shadowOf(app()).nextStartedActivity
        // The number goes into a dial intent, which leaves the call to the user.
        assertEquals(android.content.Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:010-12345678", dial.data.toString())
        page.call("2", "vibrate", """{"type":"long"}""")
        val vibrator = app().getSystemService(android.os.VibratorManager::class.java)!!.defaultVibrator
        // Type long has to give a 400 ms vibration on the default vibrator.
        assertEquals(400L, shadowOf(vibrator).milliseconds)
        // Another app opens stacked over this one, at the path asked for, with a code of its own; the page under it hears pageHide.
        page.bridge.invoke("""{"id":"3","api":"openApp","params":{"app_id":${app.id},"path":"/leave"}}""", page.token)
        // The stacked app's WebView is found by the path leave in its loaded URL, in whichever
        // window it sits.
        waitFor { webViews().any { shadowOf(it).lastLoadedUrl?.contains("leave") == true } }
        waitFor { page.web.lastEvaluatedJavascript.contains("pageHide") }
        page.bridge.invoke("""{"id":"4","api":"closeApp","params":{}}""", page.token)
        settle()
        // After closeApp, no WebView is left in any window.
        waitFor { webViews().isEmpty() }
    }

    /** The activity the program runs in (the one the pickers start from). */
    private fun activity(): MainActivity =
        windows().firstNotNullOf { it.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.context as? MainActivity }

    /** The page's answer to call [id] once it has come. */
    private fun Page.answer(id: String): String {
        waitFor { web.lastEvaluatedJavascript?.contains("\"id\":\"$id\"") == true }
        return web.lastEvaluatedJavascript
    }

    /** Opens 审批 with [scopes] added to the ones the workbench grants it, and takes them away again after [block]. */
    private fun withScopes(vararg scopes: String, block: (Page) -> Unit) {
        signIn()
        val app = synchronized(store) { store.work.apps.values.first { it.name == "审批" } }
        val own = app.scopes
        // The extra scopes are written before openApproval, so the page that opens already holds
        // them.
        synchronized(store) { app.scopes = own + scopes }
        try {
            block(openApproval(app.homepage))
        } finally {
            synchronized(store) { app.scopes = own }
        }
    }

    /** Answers the last permission request of [main] with a refusal. */
    private fun deny(main: MainActivity) {
        // Uses the activity's last recorded permission request; if nothing was requested, ask is
        // null and the next line throws.
        val ask = shadowOf(main).lastRequestedPermission
        // Calls onRequestPermissionsResult directly with PERMISSION_DENIED for every permission
        // that was asked for, under the request's own code.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        settle()
    }

    /** In the app's album, refuses it the photos and turns to the system photo picker, which answers with [file]. */
    private fun pickFromSystemAlbum(main: MainActivity, file: java.io.File) {
        // The app may either show the fallback button at once or first ask for a READ_MEDIA
        // permission; whichever comes first ends the wait.
        waitFor { "用系统相册选择" in shown() || shadowOf(main).lastRequestedPermission?.requestedPermissions?.any { it.startsWith("android.permission.READ_MEDIA") } == true }
        // Only the permission case still needs the refusal before the fallback button appears.
        if ("用系统相册选择" !in shown()) deny(main)
        tap("用系统相册选择")
        val pick = shadowOf(main).nextStartedActivityForResult
        // The picker's result comes back OK with [file]'s file: URI as its data.
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
    }

    /**
     * Camera permission is granted before the page opens, so the video capture below never stops
     * at a permission request.
     */
    @Test
    fun aMiniAppPicksAnImageUploadsItRecordsAVideoAndPicksAFile() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA)
        withScopes("device.image") { page ->
            val main = activity()
            // A 40×20 PNG whose size the chooseImage answer has to report.
            val png = java.io.File(app().cacheDir, "leave.png").apply {
                outputStream().use { android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            }
            // chooseImage from the album: the page gets the prepared picture as a host path.
            page.bridge.invoke("""{"id":"1","api":"chooseImage","params":{"count":1,"source":["album"]}}""", page.token)
            pickFromSystemAlbum(main, png)
            val image = page.answer("1")
            // The answer is passed as the assertion message, so a failure prints it.
            assertTrue(image, image.contains("\"width\":40") && image.contains("\"height\":20"))
            // The host path is taken from the answer's first "path" field.
            val path = Regex("\"path\":\"([^\"]+)\"").find(image)!!.groupValues[1]
            // The page shows the picture from that path, which the container serves from the prepared file.
            val served = page.web.webViewClient.shouldInterceptRequest(webView()!!, object : android.webkit.WebResourceRequest {
                override fun getUrl() = android.net.Uri.parse(path)
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
            // The test expects image/jpeg even though the picked file was a PNG.
            assertEquals("image/jpeg", served!!.mimeType)
            // uploadFile: that picture goes to object storage, and the page gets its URL and a signed one.
            val up = page.call("2", "uploadFile", """{"path":"$path","name":"leave.jpg"}""")
            // Without an objectKey in the answer, the whole answer is the failure message.
            val key = Regex("\"objectKey\":\"([^\"]+)\"").find(up)?.groupValues?.get(1) ?: error(up)
            // The store has to hold a non-empty object under that key.
            assertTrue(synchronized(store) { store.files.objects[key]?.bytes?.isNotEmpty() == true })
            assertTrue(up, up.contains("\"signed\":{\"fileUrl\":\"http"))
            // chooseVideo from the camera: the camera writes the clip where it was asked to, and the page gets its id, length and cover.
            page.bridge.invoke("""{"id":"3","api":"chooseVideo","params":{"source":["camera"]}}""", page.token)
            // peek leaves the capture request in the queue, so the next line can take it.
            waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
            val capture = shadowOf(main).nextStartedActivityForResult
            assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
            // The camera's target URI is the one the app put in EXTRA_OUTPUT.
            val out = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
            // The fake clip is written under cacheDir/camera with the output URI's last segment as
            // its name, so it sits where the app asked. Its 4096 zero bytes only give the file a
            // size.
            val clip = java.io.File(java.io.File(app().cacheDir, "camera"), out.lastPathSegment!!).apply { writeBytes(ByteArray(4096)) }
            // The shadow retriever answers for a data source keyed by this path, so the metadata
            // below is what the app reads back for this clip.
            val source = org.robolectric.shadows.util.DataSource.toDataSource(clip.path)
            // A duration of 3000 ms, which the answer has to report as 3.
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
            // A 32×18 frame at time 0, which the answer has to report as a cover 32 wide.
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, 0L, android.graphics.Bitmap.createBitmap(32, 18, android.graphics.Bitmap.Config.ARGB_8888))
            // The data Intent is null because the camera wrote to the output URI rather than
            // returning data.
            shadowOf(main).receiveResult(capture.intent, android.app.Activity.RESULT_OK, null)
            val video = page.answer("3")
            assertTrue(video, video.contains("\"duration\":3") && video.contains("\"thumb_image_width\":32"))
            // The page's file input: pictures or a PDF, so the chooser offers camera, album and files; a file is picked.
            var chosen: Array<android.net.Uri>? = null
            // Stands in for a file input that takes one file (MODE_OPEN) and accepts pictures or a
            // PDF, with no capture requested.
            val params = object : android.webkit.WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*", "application/pdf")
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() = android.content.Intent()
            }
            // The callback keeps the chosen URIs in chosen, which stays null until the chooser
            // answers.
            page.web.webChromeClient.onShowFileChooser(webView()!!, { chosen = it }, params)
            tap("选择文件")
            val docs = shadowOf(main).nextStartedActivityForResult
            // Picking 选择文件 starts a document open request, which the test answers with a 512-byte
            // PDF.
            assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, docs.intent.action)
            val pdf = java.io.File(app().cacheDir, "leave.pdf").apply { writeBytes(ByteArray(512)) }
            shadowOf(main).receiveResult(docs.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(pdf)))
            waitFor { chosen != null }
            // Exactly one URI comes back, and it equals the PDF's file: URI.
            assertEquals(android.net.Uri.fromFile(pdf), chosen!!.single())
        }
    }

    /**
     * Location through the platform LocationManager, then scanCode twice: first with the camera
     * refused, then from an album picture.
     */
    @Test
    fun aMiniAppLocatesTheDeviceAndScansACode() {
        // Location permissions are granted up front; the camera permission is left out on purpose
        // for the first scan.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = shadowOf(app().getSystemService(android.location.LocationManager::class.java))
        location.setLocationEnabled(true)
        // Location and the GPS provider are switched on so that a simulated fix can be delivered
        // through the shadow manager.
        location.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        // A 300×300 ZXing bit matrix of the QR code for LEAVE-42.
        val qr = com.google.zxing.qrcode.QRCodeWriter().encode("LEAVE-42", com.google.zxing.BarcodeFormat.QR_CODE, 300, 300)
        val png = java.io.File(app().cacheDir, "qr.png").apply {
            val bmp = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888)
            // Pixel index it maps to x = it % 300 and y = it / 300; for example it = 301 is x 1, y
            // 1. Set modules become black and the rest white.
            bmp.setPixels(IntArray(300 * 300) { if (qr[it % 300, it / 300]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }, 0, 300, 0, 0, 300, 300)
            outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        withScopes("device.location", "device.scan") { page ->
            location.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                latitude = 31.2304
                longitude = 121.4737
                accuracy = 8f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
            val fix = page.call("1", "getLocation", "{}")
            // The answer has to carry the simulated latitude and longitude unchanged.
            assertTrue(fix, fix.contains("\"latitude\":31.2304") && fix.contains("\"longitude\":121.4737"))
            // scanCode with the camera refused: the page hears a denied permission.
            val main = activity()
            page.bridge.invoke("""{"id":"2","api":"scanCode","params":{}}""", page.token)
            // Waits until the app has asked for CAMERA, so that deny answers that request and no
            // other.
            waitFor { shadowOf(main).lastRequestedPermission?.requestedPermissions?.contains(android.Manifest.permission.CAMERA) == true }
            deny(main)
            assertTrue(page.answer("2").contains("camera permission denied"))
            // With the camera allowed, a code read from a photo of the album answers the page.
            shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA)
            page.bridge.invoke("""{"id":"3","api":"scanCode","params":{}}""", page.token)
            // Inside the scanner, 相册 switches to picking a picture, which then goes through the
            // same fallback as chooseImage.
            tap("相册")
            pickFromSystemAlbum(main, png)
            val code = page.answer("3")
            // The decoded text has to match what was encoded, and the type has to be qr.
            assertTrue(code, code.contains("\"text\":\"LEAVE-42\"") && code.contains("\"type\":\"qr\""))
        }
    }

    /**
     * Scope refusal, the loading overlay and saving a data-URL PNG into MediaStore.
     */
    @Test
    fun aMiniAppShowsItsLoadingTextAndSavesAPictureToTheAlbum() {
        signIn()
        val app = synchronized(store) { store.work.apps.values.first { it.name == "审批" } }
        val page = openApproval(app.homepage)
        // 审批 holds no device scope, so the container refuses it the location.
        assertTrue(page.call("0", "getLocation", "{}").contains("scope denied: device.location"))
        page.call("1", "showLoading", """{"text":"正在提交"}""")
        see("正在提交")
        page.call("2", "hideLoading", "{}")
        // hideLoading has to remove the overlay text.
        waitFor { "正在提交" !in shown() }
        // saveImageToPhotosAlbum: a PNG the page holds lands in the phone's pictures.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val pictures = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val gallery = java.io.ByteArrayOutputStream()
        // A stream is registered for pictures row 1, the URI the test expects the app's insert to
        // give back, so whatever the app writes there lands in gallery.
        shadowOf(app().contentResolver).registerOutputStream(android.content.ContentUris.withAppendedId(pictures, 1), gallery)
        // Base64 of the PNG for a data: URL, so the page passes the image inline.
        val data = java.util.Base64.getEncoder().encodeToString(png)
        val saved = page.call("3", "saveImageToPhotosAlbum", """{"url":"data:image/png;base64,$data"}""")
        assertTrue(saved, saved.contains("\"code\":0"))
        see("已保存到相册")
        // The last insert into the pictures collection, whose values must carry the image/png MIME
        // type.
        val row = shadowOf(app().contentResolver).insertStatements.last { it.uri == pictures }.contentValues
        assertEquals("image/png", row.getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE))
        // The bytes written have to equal the source PNG byte for byte.
        assertTrue(png.contentEquals(gallery.toByteArray()))
    }

    /**
     * Eight extra apps fill the list past its first screen; searching 审批 then has to hide them and
     * keep 审批.
     */
    @Test
    fun allAppsAreListedAndSearched() {
        // The tenant of the user with the first seeded phone, which signIn uses.
        val tenant = synchronized(store) { store.users.getValue(userId("13800000001")).tenantId }
        // The bot of the first stored app is reused for every added app.
        val bot = synchronized(store) { store.work.apps.values.first().botUserId }
        val added = synchronized(store) {
            (1..8).map { i -> App(store.id(), tenant, "考勤$i", store.server.url + "/apps/att$i/", bot).also { store.work.apps[it.id] = it } }
        }
        try {
            signIn()
            home()
            tap("工作台")
            tap("更多")
            see("全部应用")
            see("考勤1")
            type("搜索应用", "审批")
            waitFor { "考勤1" !in shown() }
            see("审批")
        } finally {
            // The added apps are removed even if the test fails, so that later tests' workbench
            // lists do not include them.
            synchronized(store) { added.forEach { store.work.apps.remove(it.id) } }
        }
    }

    /**
     * Reads the view tree through im.app.texts and click rather than through the Compose semantics
     * helpers the other tests use.
     */
    @Test
    fun anAnnouncementIsOpenedAndRead() {
        val session = signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "公告" in im.app.texts(decor) }
        im.app.click(decor, "公告")
        waitFor { "欢迎使用" in im.app.texts(decor) }
        im.app.click(decor, "欢迎使用")
        waitFor { "这是组织的第一条公告。" in im.app.texts(decor) }
        // A level-1 announcement has no 我知道了 (only force alerts, level 2, are acknowledged): opening it reads it.
        val id = synchronized(store) { store.work.announcements.values.first { it.title == "欢迎使用" }.id }
        // Polled because the read mark reaches the store asynchronously after the announcement
        // opens.
        waitFor { synchronized(store) { store.work.announcements[id]!!.readAt.containsKey(session.userId) } }
    }

    /**
     * A level-2 alert is made before home() so that it pops up when the home page starts.
     */
    @Test
    fun announcementsAreMutedAndAForceAlertIsAcknowledged() {
        val session = signIn()
        val tenant = synchronized(store) { store.users.getValue(session.userId).tenantId }
        val alert = synchronized(store) { Announcement(store.id(), tenant, 0, "系统升级", "今晚十点升级。", 2, "管理员").also { store.work.announcements[it.id] = it } }
        home()
        // The force alert pops up over the home page until it is acknowledged.
        tap("我知道了")
        // Acknowledging is stored per user in the alert's ackedAt.
        waitFor { synchronized(store) { alert.ackedAt.containsKey(session.userId) } }
        tap("公告")
        see("系统升级")
        // The mute switch of the list is saved on the server.
        val switch = windowNodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        // The mute is stored as the session user's id in mutedAnnouncements.
        waitFor { synchronized(store) { session.userId in store.work.mutedAnnouncements } }
        // Gone again, so that it pops up for no one in the later tests.
        synchronized(store) { store.work.announcements.remove(alert.id) }
    }

    /** An event of today at 10:00 for an hour, or all day (listed first). */
    private fun event(organizer: Long, title: String, allDay: Boolean = false): Event = synchronized(store) {
        val start = LocalDate.now().atTime(if (allDay) 0 else 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        Event(store.id(), organizer).also { e ->
            e.title = title
            e.startAt = start
            e.endAt = start + if (allDay) 86_400_000L else 3600_000L
            e.allDay = if (allDay) 1 else 0
            e.attendees[organizer] = 1
            store.work.events[e.id] = e
            // Every write to an event in this class is followed by bumpEvent on it.
            store.work.bumpEvent(e)
        }
    }

    /**
     * Month, then week, then day: an event of today shows, and another day in the same week shows
     * none.
     */
    @Test
    fun theCalendarShowsTheMonthWeekAndDay() {
        val session = signIn()
        event(session.userId, "周例会", allDay = true)
        home()
        tap("工作台")
        tap("日程")
        see("日历")
        see("周例会")
        tap("周")
        see("月")
        val today = LocalDate.now()
        // Yesterday, or tomorrow when today is Monday, so the day stays in the shown week if it
        // starts on Monday; for example Monday gives Tuesday, and Wednesday gives Tuesday.
        val other = if (today.dayOfWeek == java.time.DayOfWeek.MONDAY) today.plusDays(1) else today.minusDays(1)
        // The day is tapped by the number it shows.
        tap(other.dayOfMonth.toString())
        see("这一天没有日程")
        // The event of today has to leave the list once the other day is picked.
        waitFor { "周例会" !in shown() }
    }

    /**
     * Creates an event through the form with one attendee and a 15-minute reminder, then checks
     * what the store saved.
     */
    @Test
    fun aNewEventIsSavedWithAttendeesAndAReminder() {
        val session = signIn()
        val peer = userId("13800000002")
        home()
        tap("工作台")
        // Taken before 新建, so it can only be at or before the moment the form opened.
        val opened = System.currentTimeMillis()
        tap("新建")
        see("新建日程")
        type("添加标题", "季度复盘")
        tap("参与人")
        // The attendee picker's search field is found by its placeholder.
        type("搜索姓名、拼音、极客号", "李四")
        tap("李四")
        tap("确定")
        // The attendee row shows the count of people picked.
        see("1人")
        tap("提醒")
        tap("提前 15 分钟")
        tap("完成")
        waitFor { synchronized(store) { store.work.events.values.any { it.title == "季度复盘" } } }
        val e = synchronized(store) { store.work.events.values.first { it.title == "季度复盘" } }
        assertEquals(session.userId, e.organizerId)
        assertTrue(peer in e.attendees)
        // The reminder is stored in minutes, as a list.
        assertEquals(listOf(15), e.reminders)
        // Opened with no day, it starts at the next half hour from now.
        assertTrue("${e.startAt}", e.startAt - opened in 0..3_600_000L)
        see("日程详情")
        // Cancelled again, so that today's list of the later tests holds their own events.
        synchronized(store) { e.cancelled = true; store.work.bumpEvent(e) }
    }

    /**
     * Opens an event from the calendar and renames it through the edit form.
     */
    @Test
    fun anEventIsOpenedAndEdited() {
        val session = signIn()
        val e = event(session.userId, "需求评审")
        home()
        tap("工作台")
        tap("日程")
        tap("需求评审")
        see("日程详情")
        tap("编辑")
        see("编辑日程")
        // The title field is found by the text it already holds, and its whole content is
        // replaced.
        type("需求评审", "需求评审（二）")
        tap("完成")
        waitFor { synchronized(store) { e.title == "需求评审（二）" } }
        see("需求评审（二）")
    }

    /**
     * The peer organizes, and the session user is an invitee with status 0 until they accept,
     * which must store 1.
     */
    @Test
    fun anInviteeAcceptsAnEvent() {
        val session = signIn()
        val e = event(userId("13800000002"), "产品例会")
        // Adding the user as an invitee is written under the lock and followed by bumpEvent, as
        // every event write is.
        synchronized(store) { e.attendees[session.userId] = 0; store.work.bumpEvent(e) }
        home()
        tap("工作台")
        tap("产品例会")
        see("日程详情")
        tap("接受")
        waitFor { synchronized(store) { e.attendees[session.userId] == 1 } }
        see("✓ 接受")
        // The organizer's row shows who and opens their profile.
        tap("李四")
        see("手机")
    }

    /**
     * Cancelling asks for confirmation; the store's cancelled flag must then be set.
     */
    @Test
    fun anEventIsCancelled() {
        val session = signIn()
        val e = event(session.userId, "客户拜访")
        home()
        tap("工作台")
        tap("客户拜访")
        see("日程详情")
        tap("取消日程")
        tap("确定")
        waitFor { synchronized(store) { e.cancelled } }
    }

    /**
     * Picks a place from the map's nearby list and checks that the saved event's location carries
     * its name and coordinates.
     */
    @Test
    fun anEventGetsAPlacePickedOnTheMap() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // The location client gets a fixed GPS fix, and the place search gets one place near it;
        // both are reset in finally.
        AMapLocationClient.fix = AMapLocation("gps").apply { latitude = 31.2304; longitude = 121.4737 }
        ServiceSettings.places = arrayListOf(PoiItem("p1", LatLonPoint(31.2306, 121.4739), "人民广场", "黄浦区人民大道"))
        try {
            signIn()
            home()
            tap("工作台")
            tap("新建")
            type("添加标题", "实地考察")
            tap("添加地点")
            tap("在地图上选")
            // A 同意 prompt may come before the map; either it or the place list ends the wait.
            waitFor { "同意" in shown() || "人民广场" in shown() }
            if ("同意" in shown()) tap("同意")
            tap("人民广场")
            tap("确定")
            see("在地图上选")
            // The place editor's own 完成 (beside 在地图上选) hands the place to the draft; the bar's 完成 saves.
            val done = windowNodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows("完成") && it.parent?.shows("在地图上选") == true }
                .minBy { it.parent!!.size() }
            done.config[SemanticsActions.OnClick].action!!.invoke()
            settle()
            waitFor { "在地图上选" !in shown() }
            tap("完成")
            waitFor { synchronized(store) { store.work.events.values.any { it.title == "实地考察" } } }
            val location = synchronized(store) { store.work.events.values.first { it.title == "实地考察" }.location.toString() }
            // The location string is the failure message, and it has to name the place and its
            // latitude.
            assertTrue(location, "人民广场" in location && "31.2306" in location)
        } finally {
            AMapLocationClient.fix = null
            ServiceSettings.places = ArrayList()
            // The event is cancelled rather than removed, so that it drops out of later tests'
            // lists.
            synchronized(store) { store.work.events.values.filter { it.title == "实地考察" }.forEach { it.cancelled = true; store.work.bumpEvent(it) } }
        }
    }

    /**
     * An announcement with a file: cover has to appear as a clickable carousel item and open to
     * its body.
     */
    @Test
    fun anAnnouncementWithACoverShowsInTheCarouselAndOpens() {
        val session = signIn()
        val tenant = synchronized(store) { store.users.getValue(session.userId).tenantId }
        val file = java.io.File(app().cacheDir, "cover.png")
        file.outputStream().use { android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val a = synchronized(store) {
            Announcement(store.id(), tenant, 0, "春季团建", "四月去郊游。", 1, "管理员").also { it.coverUrl = android.net.Uri.fromFile(file).toString(); store.work.announcements[it.id] = it }
        }
        try {
            home()
            tap("工作台")
            // A clickable node whose own content description, or a direct child's, contains the
            // title.
            fun cover() = windowNodes().firstOrNull { n ->
                n.config.getOrNull(SemanticsActions.OnClick) != null &&
                    (n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("春季团建") == true ||
                        n.children.any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("春季团建") == true })
            }
            try {
                waitFor { cover() != null }
            } catch (e: IllegalStateException) {
                error("no cover shown: ${shown()}")
            }
            // The cover is looked up again because the carousel may have recomposed since the
            // wait.
            cover()!!.config[SemanticsActions.OnClick].action!!.invoke()
            settle()
            see("四月去郊游。")
        } finally {
            // Removed in finally, so the cover does not show in later tests' carousels.
            synchronized(store) { store.work.announcements.remove(a.id) }
        }
    }

    /**
     * Picks a member from the org chart, then shares a card: refused into an unpicked chat, sent
     * with a comment through the picker.
     */
    @Test
    fun aMiniAppPicksAnOrgMemberAndSharesACardWithAComment() {
        val session = signIn()
        val peer = userId("13800000002")
        val conv = synchronized(store) { store.single(session.userId, peer).also { store.post(it, peer, "text", im.stub.server.o("text" to "在吗")) } }
        val page = openApproval(synchronized(store) { store.work.apps.values.first { it.name == "审批" }.homepage })
        // One member is picked from the org chart, inside her department; the answer carries her departments.
        page.bridge.invoke("""{"id":"1","api":"chooseOrgMembers","params":{"multiple":false}}""", page.token)
        see("选择人员")
        // The department is opened by its label, which includes the member count 2.
        tap("研发部（2）")
        tap("李四")
        waitFor { page.web.lastEvaluatedJavascript?.contains("\"id\":\"1\"") == true }
        val dept = synchronized(store) { store.users.getValue(peer).mainDeptId }
        // The answer carries the user's id and a department list that is exactly their main
        // department.
        assertTrue(page.web.lastEvaluatedJavascript, page.web.lastEvaluatedJavascript.contains("\"user_id\":$peer") && page.web.lastEvaluatedJavascript.contains("\"dept_ids\":[$dept]"))
        // A card for a chat the user did not pick is refused; without ids the user picks the chat and confirms with a comment.
        assertTrue(page.call("2", "shareCard", """{"card":{"title":"请假单"},"conversation_ids":[${conv.cid}]}""").contains("\"code\":7002"))
        // With no conversation ids, the user chooses the chat, and the answer waits for the send.
        page.bridge.invoke("""{"id":"3","api":"shareCard","params":{"card":{"title":"请假单","summary":"张三 3 天"}}}""", page.token)
        see("发送给")
        tap("李四")
        tap("确定（1）")
        // The send sheet previews the card as [卡片] and its title.
        see("[卡片] 请假单")
        type("给朋友留言", "请审批")
        tap("发送")
        waitFor { page.web.lastEvaluatedJavascript?.contains("\"id\":\"3\"") == true }
        assertTrue(page.web.lastEvaluatedJavascript, page.web.lastEvaluatedJavascript.contains("\"sent\":true"))
        val app = synchronized(store) { store.work.apps.values.first { it.name == "审批" } }
        // The answer waits for the card alone; the comment follows it.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.text() == "请审批" } } }
        synchronized(store) {
            val card = conv.msgs.last { it.type == "card" }
            assertEquals("请假单", card.text())
            // The stored card has to carry the id of the app that shared it.
            assertTrue(card.content.toString(), card.content.toString().contains("\"app_id\":${app.id}"))
        }
    }

    /**
     * Checks sendMessage's rules one by one: an unpicked chat, a non-text type, text longer than
     * 5000 characters and the per-minute limit.
     */
    @Test
    fun aMiniAppSendsOnlyTextIntoPickedChatsAndAtMostThirtyAMinute() {
        val session = signIn()
        val peer = userId("13800000002")
        val conv = synchronized(store) { store.single(session.userId, peer).also { store.post(it, peer, "text", im.stub.server.o("text" to "你好")) } }
        val page = openApproval(synchronized(store) { store.work.apps.values.first { it.name == "审批" }.homepage })
        fun send(id: String, params: String) = page.call(id, "sendMessage", params)
        assertTrue(send("1", """{"cid":${conv.cid},"content":{"text":"未选的会话"}}""").contains("\"code\":7002"))
        page.bridge.invoke("""{"id":"2","api":"chooseConversation","params":{"multiple":true}}""", page.token)
        see("选择会话")
        tap("李四")
        tap("确定（1）")
        waitFor { page.web.lastEvaluatedJavascript?.contains("\"id\":\"2\"") == true }
        // A type other than text is expected to be refused with code 2.
        assertTrue(send("3", """{"cid":${conv.cid},"type":"image","content":{"text":"x"}}""").contains("\"code\":2"))
        // 5001 characters are expected to be refused with code 2.
        assertTrue(send("4", """{"cid":${conv.cid},"content":{"text":"${"字".repeat(5001)}"}}""").contains("\"code\":2"))
        // Thirty sends with distinct ids n1 to n30 all succeed.
        for (i in 1..30) assertTrue(send("n$i", """{"cid":${conv.cid},"content":{"text":"第${i}条"}}""").contains("\"code\":0"))
        // The 31st send in the same minute is expected to come back with code 1004.
        assertTrue(send("5", """{"cid":${conv.cid},"content":{"text":"第31条"}}""").contains("\"code\":1004"))
        // Only the thirty accepted texts start with 第, because the refused texts do not start with
        // it and 第31条 was not stored, so the count has to be exactly 30.
        assertEquals(30, synchronized(store) { conv.msgs.count { it.senderId == session.userId && it.text().startsWith("第") } })
    }

    /** WeChat as the served open SDK sees it when installed: its package signed with WeChat's certificate, and its provider, which notes each request. */
    class WeChatProvider : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?): android.database.Cursor? {
            // Each query is recorded as the URI's last path segment followed by its selection
            // arguments, separated by spaces.
            asked += uri.lastPathSegment + " " + args.orEmpty().joinToString(" ")
            // A null cursor is returned for every query; the tests only look at what was asked.
            return null
        }
        override fun getType(uri: android.net.Uri): String? = null
        override fun insert(uri: android.net.Uri, v: android.content.ContentValues?): android.net.Uri? = null
        override fun delete(uri: android.net.Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * Shared across the class and cleared by installWeChat, so each test sees only its own
         * requests.
         */
        companion object { val asked = mutableListOf<String>() }
    }

    /**
     * Installs com.tencent.mm with the certificate the SDK checks and puts the provider in place,
     * so the SDK treats WeChat as installed.
     */
    private fun installWeChat() {
        // WeChat's signing certificate, as the SDK checks it.
        val certificate = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
        // Signature's String constructor takes the certificate bytes hex-encoded.
        shadowOf(app().packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(android.content.pm.Signature(certificate))
        })
        // Cleared before the provider is registered, so requests from earlier tests cannot satisfy
        // this test's checks.
        WeChatProvider.asked.clear()
        Robolectric.setupContentProvider(WeChatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
    }

    /** Opens 审批 with [scope] granted besides its own, and takes it back afterwards. */
    private fun <T> withScope(scope: String, block: (Page) -> T): T {
        val app = synchronized(store) { store.work.apps.values.first { it.name == "审批" } }
        val before = app.scopes
        synchronized(store) { app.scopes = before + scope }
        try {
            return block(openApproval(app.homepage))
        } finally {
            synchronized(store) { app.scopes = before }
        }
    }

    /**
     * The wechat.pay scope alone does not allow launchMiniProgram; it does allow a login code and
     * a merchant transfer.
     */
    @Test
    fun aMiniAppGetsAWeChatLoginCodeAndAsksForAMerchantTransfer() {
        signIn()
        installWeChat()
        withScope("wechat.pay") { page ->
            assertTrue(page.call("1", "launchMiniProgram", """{"platform":"alipay","app_id":"2021001","path":"pages/index"}""").contains("scope denied: pay.app"))
            // The login request leaves for WeChat; WeChat's answer comes back through WXEntryActivity into the page.
            page.bridge.invoke("""{"id":"2","api":"wechatAuth","params":{}}""", page.token)
            // The login request starts a WeChat activity, which the shadow records instead of
            // starting.
            waitFor { shadowOf(app()).peekNextStartedActivity()?.component?.packageName == "com.tencent.mm" }
            val asked = shadowOf(app()).nextStartedActivity
            assertEquals("snsapi_userinfo", asked.getStringExtra("_wxapi_sendauth_req_scope"))
            // A successful auth response carrying code wx-code-1 and the request's own
            // transaction, so the answer can be matched to the request.
            val answer = android.os.Bundle().also {
                com.tencent.mm.opensdk.modelmsg.SendAuth.Resp().apply {
                    errCode = 0
                    code = "wx-code-1"
                    transaction = asked.getStringExtra("_wxapi_basereq_transaction")
                }.toBundle(it)
            }
            // The sendresp content names the host app's WeChat app id from resources.
            val content = "weixin://sendresp?appid=" + app().getString(com.jk.im.R.string.wechat_app_id)
            val version = asked.getIntExtra("_mmessage_sdkVersion", 0)
            // The answer Intent carries the SDK version echoed from the request and a checksum
            // computed by the SDK over content, version and package, so WXEntryActivity accepts it
            // as coming from WeChat.
            Robolectric.buildActivity(com.jk.im.wxapi.WXEntryActivity::class.java, android.content.Intent().putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, version, "com.tencent.mm"))).setup()
            waitFor { page.web.lastEvaluatedJavascript?.contains("\"id\":\"2\"") == true }
            assertTrue(page.web.lastEvaluatedJavascript, page.web.lastEvaluatedJavascript.contains("\"code\":\"wx-code-1\""))
            assertTrue(page.call("3", "requestMerchantTransfer", """{"mch_id":"1900000109","package":"affffddafdfafddffda=="}""").contains("\"code\":0"))
            // The provider has to have seen openBusinessView with the merchant id and the
            // URL-encoded package, where == becomes %3D%3D.
            assertTrue(WeChatProvider.asked.toString(), WeChatProvider.asked.any { it.startsWith("openBusinessView") && "requestMerchantTransfer" in it && "mchId=1900000109" in it && "package=affffddafdfafddffda%3D%3D" in it })
        }
    }

    /**
     * With pay.app, WeChat auth is refused, a WeChat mini program launches, and a second launch
     * within a second is refused until the wait is over.
     */
    @Test
    fun aMiniAppLaunchesWeChatAndAlipayMiniProgramsOneAtATime() {
        signIn()
        installWeChat()
        val alipay = android.content.ComponentName("com.eg.android.AlipayGphone", "com.alipay.mobile.quinox.SchemeLauncherActivity")
        shadowOf(app().packageManager).addActivityIfNotPresent(alipay)
        // A resolvable activity for alipays: VIEW intents, so the launch has somewhere to go.
        shadowOf(app().packageManager).addIntentFilterForActivity(alipay, android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply {
            addCategory(android.content.Intent.CATEGORY_DEFAULT)
            addDataScheme("alipays")
        })
        withScope("pay.app") { page ->
            assertTrue(page.call("1", "wechatAuth", "{}").contains("scope denied: wechat.pay"))
            assertTrue(page.call("2", "launchMiniProgram", """{"platform":"wechat","app_id":"wx1234","original_id":"gh_abc123","path":"pages/index?id=1"}""").contains("\"code\":0"))
            // The provider records launchWXMiniprogram followed by the host's app id, the
            // original_id and the path.
            assertTrue(WeChatProvider.asked.toString(), WeChatProvider.asked.any { it.startsWith("launchWXMiniprogram ${app().getString(com.jk.im.R.string.wechat_app_id)} gh_abc123 pages/index?id=1") })
            // A second launch right after the first is held back for a second.
            assertTrue(page.call("3", "launchMiniProgram", """{"platform":"alipay","app_id":"2021001","path":"pages/a b"}""").contains("\"code\":1006"))
            // 1100 ms, just past the one-second hold.
            Thread.sleep(1100)
            assertTrue(page.call("4", "launchMiniProgram", """{"platform":"alipay","app_id":"2021001","path":"pages/a b"}""").contains("\"code\":0"))
            // The path is percent-encoded with the slash as %2F and the space as %20.
            assertEquals("alipays://platformapi/startapp?appId=2021001&page=pages%2Fa%20b", shadowOf(app()).nextStartedActivity.dataString)
        }
    }

    /**
     * Shows a new event only after the server pushes calendar.changed for it.
     */
    @Test
    fun aCalendarPushSyncsTheEventsShown() {
        val session = signIn()
        home()
        tap("工作台")
        tap("日程")
        see("日历")
        // Past the sync rounds that follow connecting (the last one 3 s after), so that only the push can bring the event.
        Thread.sleep(3500)
        settle()
        val e = event(userId("13800000002"), "架构评审")
        // At 7:00, so that it is listed ahead of the day's events other tests leave.
        synchronized(store) { e.startAt -= 3 * 3600_000L; e.endAt -= 3 * 3600_000L; e.attendees[session.userId] = 0; store.work.bumpEvent(e) }
        // Waits past any sync the event write could set off, so the check below shows the event is
        // not yet listed without the push.
        Thread.sleep(500)
        settle()
        assertTrue("架构评审" !in shown())
        // Pushes calendar.changed with the event's id to the session user alone.
        TestServer.server.notify(listOf(session.userId), "calendar.changed", im.stub.server.o("event_id" to e.id))
        see("架构评审")
    }
}
