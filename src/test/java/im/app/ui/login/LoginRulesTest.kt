/*
 * Checks login parts with no activity: how CaptchaBridge turns the page's result arguments into a
 * CaptchaResult, which requests CaptchaWebViewClient lets through, and the phone number grouping
 * with its offset mapping. Each bridge gets a main-looper Handler, and each check idles that
 * looper before reading the state the bridge writes.
 */
package im.app.ui.login

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.WebViewAssetLoader
import im.core.model.CaptchaTicket
import im.core.presentation.CaptchaResult
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Until the program's start is in the build, the plain Application hosts these.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginRulesTest {
    /**
     * Runs every task posted to the main looper, the bridge's included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun captchaBridgeKeepsOnlyTheFirstResult() {
        val result = mutableStateOf<CaptchaResult?>(null)
        val done = AtomicBoolean(false)
        val bridge = CaptchaBridge(Handler(Looper.getMainLooper()), mutableStateOf(false), done, result)
        // A pass without a sign is a failure, and it ends the page.
        bridge.result(0, "stub-1", "")
        // A later, passing call on the same bridge must not replace the failure: the result stays
        // the first one.
        bridge.result(0, "stub-2", "r")
        idle()
        assertEquals(CaptchaResult.Failed(), result.value)

        // A fresh bridge with a new done flag shows the same arguments passing on their own.
        val again = mutableStateOf<CaptchaResult?>(null)
        val bridge2 = CaptchaBridge(Handler(Looper.getMainLooper()), mutableStateOf(false), AtomicBoolean(false), again)
        bridge2.result(0, "stub-2", "r")
        idle()
        assertEquals(CaptchaResult.Passed(CaptchaTicket("stub-2", "r")), again.value)

        val cancelled = mutableStateOf<CaptchaResult?>(null)
        // Result code 2 is read as a cancel, with no ticket.
        CaptchaBridge(Handler(Looper.getMainLooper()), mutableStateOf(false), AtomicBoolean(false), cancelled).result(2, "stub-3", "r")
        idle()
        assertEquals(CaptchaResult.Cancelled, cancelled.value)
    }

    @Test
    fun captchaPageReachesOnlyTheAssetHostAndTheCaptchaHosts() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Serves the app's assets under the /assets/ path of the loader's default host, where the
        // captcha page is loaded from.
        val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context)).build()
        val client = CaptchaWebViewClient(loader, mutableStateOf(false), Handler(Looper.getMainLooper()), AtomicBoolean(false), mutableStateOf(null))
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        // 403 for a host outside the allowed ones.
        assertEquals(403, client.shouldInterceptRequest(android.webkit.WebView(context), request("https://evil.example/x.js"))!!.statusCode)
        // The captcha host over plain http is refused too; only the scheme differs from an allowed
        // request.
        assertEquals(403, client.shouldInterceptRequest(android.webkit.WebView(context), request("http://turing.captcha.qcloud.com/x.js"))!!.statusCode)
        // Null means the client does not intercept and the WebView loads it: host matching ignores
        // letter case and a trailing dot.
        assertNull(client.shouldInterceptRequest(android.webkit.WebView(context), request("https://turing.Captcha.QCloud.com./x.js")))
        // A request to the asset host is answered by the loader itself, as HTML.
        val page = client.shouldInterceptRequest(android.webkit.WebView(context), request("https://appassets.androidplatform.net/assets/captcha.html"))!!
        assertEquals("text/html", page.mimeType)
    }

    @Test
    fun phoneNumbersShowInThreeFourFourGroups() {
        val shown = PhoneGroups.filter(AnnotatedString("13812345678"))
        assertEquals("138 1234 5678", shown.text.text)
        // Offsets move past each inserted space: in 138 1234 5678, original 3 stays 3, original 4
        // becomes 5 and the end, 11, becomes 13; transformed 9, the first digit of the last group,
        // maps back to 7.
        assertEquals(3, shown.offsetMapping.originalToTransformed(3))
        assertEquals(5, shown.offsetMapping.originalToTransformed(4))
        assertEquals(13, shown.offsetMapping.originalToTransformed(11))
        assertEquals(7, shown.offsetMapping.transformedToOriginal(9))
        // A partial number is grouped as far as it goes, with no trailing space.
        assertEquals("138 12", PhoneGroups.filter(AnnotatedString("13812")).text.text)
    }
}
