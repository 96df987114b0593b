/*
 * Offering and answering an external-app question share one state: offer() puts the link in the
 * gate's scope slot, the browser fallback in a field and the link in the observable asking value,
 * and answer() takes all three back out before it acts. The gate's tails slot holds the
 * elapsed-realtime time of the last cancellation, which offer() checks. Confirmation builds a
 * browsable new-task intent, starts it, and on failure either calls the browser fallback or shows
 * the hint.
 */
package im.app.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import im.core.jsapi.ExternalLinks
import im.core.model.ImLog
import im.core.sync.SendChain
import java.io.ByteArrayOutputStream
import java.net.URISyntaxException
import kotlin.text.Charsets

/**
 * Holds the pending external-app question for one screen.
 *
 * On confirmation it starts an app for the link. A start that fails shows a hint, unless an
 * `intent:` link carries a web `S.browser_fallback_url` and the caller gave a browser fallback,
 * which then receives that URL. After a cancellation no new question is offered for ten seconds.
 */
class ExternalAppAsk(private val hint: (String) -> Unit) {
    /** The link currently being asked about, or null while no question is shown. */
    var asking: String? by mutableStateOf<String?>(null, neverEqualPolicy())
        private set
    /**
     * Set together with the pending link by offer() and cleared by answer(), so a fallback never
     * outlives its question.
     */
    private var fallback: ((String) -> Unit)? = null
    /**
     * scope holds the pending link as String?, tails the last cancellation time as Long?.
     */
    private val gate = SendChain()

    /**
     * Answers the visible question: cancellation starts a ten-second pause for new questions,
     * while confirmation starts the chosen app.
     */
    fun answer(context: Context, proceed: Boolean) {
        // Elapsed realtime is monotonic, so changing the wall clock cannot shorten or extend the
        // ten-second pause.
        val now = SystemClock.elapsedRealtime()
        // The pending link is read from the gate rather than from asking, so a second answer
        // without a new offer returns at once.
        val target = gate.scope as String?
        if (target != null) {
            gate.scope = null
            if (!proceed) {
                // Only a cancellation stamps the time; a confirmation leaves any earlier stamp in
                // place.
                gate.tails = now
            }
        }
        if (target == null) return
        // Captured before the field is cleared below, because the failure branch still needs it.
        val webFallback = fallback
        asking = null
        fallback = null
        if (!proceed) return

        // An intent: link is parsed with its own scheme rules, and a malformed one yields null and
        // the hint. Clearing component and selector leaves the system to choose the app from the
        // remaining fields.
        val intent: Intent? = if (ExternalLinks.schemeOf(target) == "intent") {
            try {
                Intent.parseUri(target, Intent.URI_INTENT_SCHEME).apply {
                    component = null
                    selector = null
                }
            } catch (e: URISyntaxException) {
                null
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(target))
        }
        intent?.apply {
            // Assigning replaces any flags parsed from an intent: link. The new-task flag allows
            // starting from a context that is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The browsable category limits the match to activities that accept links from a
            // browser.
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        if (intent == null) {
            hint("没有安装能打开这个链接的应用")
            return
        }
        try {
            start(context, intent)
        } catch (e: ActivityNotFoundException) {
            val browserUrl = if (ExternalLinks.schemeOf(target) == "intent") {
                target.substringAfter("#Intent;", "").takeIf { it.isNotEmpty() }
                    ?.split(';')
                    ?.firstOrNull { it.startsWith("S.browser_fallback_url=") }
                    ?.let { it.substringAfter('=', it) }
                    ?.let decode@{ encoded ->
                        // Percent-decodes the value as UTF-8; a malformed escape drops the fallback.
                        val bytes = ByteArrayOutputStream()
                        var i = 0
                        while (i < encoded.length) {
                            val c = encoded[i]
                            if (c != '%') {
                                bytes.write(c.toString().toByteArray(Charsets.UTF_8))
                                i++
                                continue
                            }
                            // A percent sign needs two more characters; a value ending in %4 drops
                            // the fallback.
                            if (i + 2 >= encoded.length) return@decode null
                            val byte = encoded.substring(i + 1, i + 3).toIntOrNull(16) ?: return@decode null
                            bytes.write(byte)
                            i += 3
                        }
                        bytes.toString(Charsets.UTF_8.name())
                    }
                    ?.takeIf { ExternalLinks.kindOf(it) == ExternalLinks.Kind.WEB }
            } else {
                null
            }
            // Both a web URL and a caller-supplied fallback are needed; otherwise the hint is
            // shown.
            if (browserUrl != null && webFallback != null) {
                webFallback(browserUrl)
            } else {
                hint("没有安装能打开这个链接的应用")
            }
        } catch (e: SecurityException) {
            // Only the scheme is logged, never the full link.
            ImLog.sink.log('W', "ExternalAppAsk", "start blocked: ${ExternalLinks.schemeOf(target)}", e)
            hint("没有安装能打开这个链接的应用")
        }
    }

    /**
     * Shows a question for [rawUrl] unless one is already waiting or a question was cancelled
     * less than ten seconds ago.
     */
    fun offer(rawUrl: String, browserFallback: ((String) -> Unit)?) {
        val now = SystemClock.elapsedRealtime()
        // A waiting question blocks a new one, so a second offer never replaces the first.
        if (gate.scope as String? != null) return
        val cancelledAt = gate.tails as Long?
        if (cancelledAt != null && now - cancelledAt < 10_000L) return
        gate.scope = rawUrl
        fallback = browserFallback
        asking = rawUrl
    }
}
