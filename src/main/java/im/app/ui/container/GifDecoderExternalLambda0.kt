/*
 * Runs one of several small, unrelated app callbacks chosen by classId, each of which casts the
 * untyped target to the one type its branch expects, so a target that does not match its classId
 * fails with a ClassCastException. The large branches merge local and server message history and
 * configure a mini-app WebView bridge once. The smaller branches read a value, flip a flag or call
 * a single method on the target. No state is kept between calls beyond what each branch writes
 * into its target.
 */
package im.app.ui.container

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.WebView
import androidx.camera.core.Camera
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavBackStackEntry
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import im.app.call.CallActivity
import im.app.call.CallSounds
import im.app.locshare.LocationShareManager
import im.app.meeting.MeetingActivity
import im.app.migrate.MigrateController
import im.app.ui.calendar.CalendarEditViewModel
import im.app.ui.chat.HistoryResults
import im.app.ui.components.NetImageState
import im.app.ui.theme.FontSizeSetting
import im.core.jsapi.JsApis
import im.core.jsapi.OriginRules
import im.core.model.ImLog
import im.core.model.Message
import im.core.presentation.ConversationOrder
import im.core.presentation.FontSizes
import im.core.sync.OrgRepository
import im.core.sync.StickerSync
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// A single callback object standing for several small callbacks; classId selects which one runs.
class GifDecoderExternalLambda0(val target: Any?, val classId: Int) : () -> Any? {

    /**
     * The result type depends on the branch: a DecodeResult, a cache, a view, a number, a list, a
     * pair or Unit, so callers must know which classId they built this object with.
     */
    override fun invoke(): Any? {
        return when (classId) {
            1 -> (target as androidx.sqlite.SQLiteDriver).open(":memory:")
            2 -> listOf(target as Pair<*, *>)
            7 -> {
                (target as NavBackStackEntry).savedStateHandle.set("feedback_refresh", false)
                Unit
            }
            8 -> {
                (target as CallActivity).finish()
                Unit
            }
            9 -> {
                CallActivity.open((target as OrgRepository).db as Context)
                Unit
            }
            10 -> {
                val sounds = target as CallSounds
                // On API 31 and above the default vibrator comes from VibratorManager, and below
                // that the Vibrator service is asked directly. Either call may return null.
                if (Build.VERSION.SDK_INT >= 31) {
                    (sounds.context as Context).getSystemService(VibratorManager::class.java)?.defaultVibrator
                } else {
                    (sounds.context as Context).getSystemService(Vibrator::class.java)
                }
            }
            11 -> {
                val manager = target as LocationShareManager
                manager._mapOpen.value = false
                Unit
            }
            13 -> {
                (target as MeetingActivity).finish()
                Unit
            }
            14 -> {
                (target as MutableLongState).longValue = System.currentTimeMillis()
                Unit
            }
            15 -> {
                MeetingActivity.open((target as OrgRepository).db as Context)
                Unit
            }
            // Returns the usable bytes on the filesystem that holds the app's files directory.
            16 -> (target as MigrateController).context.filesDir.usableSpace
            18 -> {
                (target as FocusManager).clearFocus()
                Unit
            }
            19 -> {
                val model = target as CalendarEditViewModel
                // Clears both the typed location text and the picked location together.
                model.locationText = ""
                model.locationPicked = null
                Unit
            }
            // Wraps the date's epoch-day count in a mutable long state.
            20 -> mutableLongStateOf((target as LocalDate).toEpochDay())
            21 -> {
                val state = target as LazyGridState
                // Pairs the index of the last visible item with the total item count. The index is
                // 0 when nothing is visible.
                val lastItem = state.layoutInfo.visibleItemsInfo.lastOrNull()
                Pair(lastItem?.index ?: 0, state.layoutInfo.totalItemsCount)
            }
            22 -> {
                (target as StickerSync).requestSync()
                Unit
            }
            23 -> {
                val results = target as HistoryResults
                // Server messages go in first and local ones second, so for a shared msgSeq the
                // local copy replaces the server one, keeping the server's position in the map.
                // Messages with a msgSeq of 0 or less are dropped.
                val local: List<Message> = results.local ?: emptyList()
                val server: List<Message> = results.server
                val bySeq = LinkedHashMap<Long, Message>()
                for (message in server) {
                    if (message.msgSeq > 0L) {
                        bySeq[message.msgSeq] = message
                    }
                }
                for (message in local) {
                    if (message.msgSeq > 0L) {
                        bySeq[message.msgSeq] = message
                    }
                }
                var messages = bySeq.values.sortedWith(ConversationOrder(7))
                // Trimming applies only while loading is under way: it has started, it is not
                // done, it is not offline, nothing has failed, and server results exist. For
                // example, with server seqs 40–60 and local seqs 30–65, the list kept is 40–65.
                if (results.started && !results.done && !results.offline && results.failed == null &&
                    results.server.isNotEmpty()
                ) {
                    // while older server pages are still loading, hide local messages older than the oldest loaded one
                    val oldestSeq = results.server.minOf { it.msgSeq }
                    messages = messages.filter { it.msgSeq >= oldestSeq }
                }
                messages
            }
            24 -> {
                (target as NetImageState).retry()
                Unit
            }
            25 -> ((target as Animatable<*, *>).value as Number).toFloat()
            26 -> (target as MutableFloatState).floatValue
            27 -> {
                val view = target as ContainerWebView
                // Setup runs once per view. isSetUp is set only at the end, so if anything throws
                // part way through, the next call repeats the whole setup.
                if (!view.isSetUp) {
                    // Throws IllegalStateException when the controller has no app.
                    val app = checkNotNull(view.controller.app)
                    WebView.setWebContentsDebuggingEnabled(false)
                    val settings = view.view.settings
                    settings.setJavaScriptEnabled(true)
                    settings.setDomStorageEnabled(true)
                    settings.setCacheMode(-1)
                    settings.setSupportMultipleWindows(true)
                    settings.setJavaScriptCanOpenWindowsAutomatically(true)
                    settings.setAllowFileAccess(false)
                    settings.setAllowContentAccess(false)
                    settings.setMixedContentMode(1)
                    settings.setMediaPlaybackRequiresUserGesture(true)
                    settings.setOffscreenPreRaster(true)
                    // The clamped font level's scale is multiplied by the system font scale (1.0
                    // if that is not positive) and by 100, then capped at 100. For example, 1.2 ×
                    // 1.0 gives 120, which is capped to 100, while 0.9 × 1.0 gives 90.
                    val systemFontScale = view.view.context.resources.configuration.fontScale
                    val level = FontSizeSetting.level
                    val fontScale = if (systemFontScale > 0.0f) systemFontScale else 1.0f
                    val textZoom =
                        ((FontSizes.LEVELS[FontSizes.clamp(level)] as FontSizes.Level).scale * fontScale * 100).roundToInt()
                    settings.setTextZoom(if (textZoom <= 100) textZoom else 100)
                    settings.setUserAgentString(settings.userAgentString + " ImHost/1.5.162")
                    // Reads the asset as UTF-8 and replaces its placeholder with a JSON object
                    // carrying a version, the names of the available APIs and the legacy bridge's
                    // token.
                    val stream = view.view.context.assets.open("imsdk.js")
                    val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { it.readText() }
                    val sdkConfig = buildJsonObject {
                        put("version", JsonPrimitive("1.0"))
                        put("apis", JsonArray((JsApis.available as Iterable<*>).map { JsonPrimitive(it as String) }))
                        put("token", JsonPrimitive(view.bridgeToken))
                    }
                    view.script = text.replace("__IMSDK_CONFIG__", sdkConfig.toString())
                    val domainWhitelist = app.domainWhitelist as Collection<*>
                    val homepageUrl = app.homepageUrl
                    val schemes = listOf("https")
                    val uri = runCatching { URI(homepageUrl) }.getOrNull()
                    // scheme and port of the homepage when it names a non-default port
                    var homepageOrigin: Pair<String?, Int>? = null
                    if (uri != null) {
                        val scheme = uri.scheme?.lowercase()
                        val port = uri.port
                        var explicitPort: Int? = port
                        if (port > 0 && scheme in schemes) {
                            val defaultPort = when (scheme) {
                                "https" -> 443
                                "http" -> 80
                                else -> -1
                            }
                            if (port == defaultPort) {
                                explicitPort = null
                            }
                        } else {
                            explicitPort = null
                        }
                        if (explicitPort != null) {
                            homepageOrigin = Pair(scheme, explicitPort)
                        }
                    }
                    val origins = LinkedHashSet<String>()
                    for (domain in domainWhitelist) {
                        val host = (domain as String).trim().lowercase().trimEnd('.')
                        if (host.isEmpty()) {
                            continue
                        }
                        val patterns = if (OriginRules.ipv4.matches(host)) listOf(host) else listOf(host, "*.$host")
                        for (scheme in schemes) {
                            for (pattern in patterns) {
                                origins.add("$scheme://$pattern")
                            }
                        }
                        if (homepageOrigin != null) {
                            for (pattern in patterns) {
                                origins.add("${homepageOrigin.first}://$pattern:${homepageOrigin.second}")
                            }
                        }
                    }
                    // The listener-based bridge needs both WebView features and at least one
                    // origin. Otherwise the view falls back to the JavaScript interface below.
                    val modern = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
                        origins.isNotEmpty()
                    view.modern = modern
                    if (modern) {
                        // If the origin rules are rejected, the error is logged, any "__imBridge"
                        // listener is removed and the view switches to the legacy bridge. That
                        // removal throws UnsupportedOperationException when the listener feature
                        // is missing.
                        try {
                            WebViewCompat.addWebMessageListener(
                                view.view,
                                "__imBridge",
                                origins,
                            ) { _, message, _, _, reply ->
                                view.replies.latest = reply
                                view.handle(message.data.orEmpty(), ReplyTicket(reply, view.replies.docGen))
                            }
                            WebViewCompat.addDocumentStartJavaScript(view.view, view.script, origins)
                        } catch (e: IllegalArgumentException) {
                            ImLog.sink.log('W', "ContainerWebView", "origin rules rejected: $origins", e)
                            WebViewCompat.removeWebMessageListener(view.view, "__imBridge")
                            view.modern = false
                        }
                    }
                    // This is checked again rather than using an else, so that a failed attempt to
                    // add the listener above also ends up with the legacy interface under the same
                    // "__imBridge" name.
                    if (!view.modern) {
                        view.view.addJavascriptInterface(view.LegacyBridge(), "__imBridge")
                    }
                    view.controller.sendToPage = ContainerWebViewCallback<String, Unit>(view, 0)
                    val userAgentString = view.view.settings.userAgentString
                    view.controller.userAgent = { userAgentString }
                    view.view.setWebViewClient(view.Client())
                    view.view.setWebChromeClient(view.Chrome())
                    view.view.setDownloadListener(ContainerWebViewDownloadListener(view))
                    view.isSetUp = true
                }
                // The view is returned whether or not setup ran in this call.
                view
            }
            // Returns how many URLs the preview request holds.
            28 -> ((target as PreviewRequest).urls as List<*>).size
            else -> {
                // Every classId not handled above ends up here. The flag is flipped first and the
                // camera is then told the new state. Nothing reaches the camera when it is null,
                // but the flag still changes.
                val torch = target as ScanTorch
                torch.on = !torch.on
                (torch.camera as Camera?)?.cameraControl?.enableTorch(torch.on)
                Unit
            }
        }
    }
}
