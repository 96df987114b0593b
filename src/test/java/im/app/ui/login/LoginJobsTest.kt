/*
 * Drives sign-in, sign-up and sign-out through the real MainActivity under Robolectric, with the
 * test server answering. Text goes into Compose fields through each node's SetText semantics
 * action, and buttons are clicked by their label. The captcha dialog's WebView is found among the
 * shown dialogs, and the CaptchaBridge registered on it is called directly. Each test waits on the
 * app graph's auth state, then checks the phone held in the cached session.
 */
package im.app.ui.login

import android.view.View
import android.webkit.WebView
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import im.app.JobsTest
import im.app.AppGraph
import im.app.MainActivity
import im.app.TestServer
import im.app.app
import im.app.click
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.core.network.ConnectionState
import im.core.network.DeviceInfo
import im.data.network.AccountSessionStore
import im.data.network.AuthApi
import im.data.network.ImHttp
import im.data.network.MemoryAccountPersistence
import im.data.network.ServerConfig
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView loads nothing: this one reports each page as loaded, as the captcha asset page does on a phone. */
@Implements(WebView::class)
class LoadedWebView : ShadowWebView() {
    /**
     * Called in init, so it holds for each WebView built under this shadow, the dialog's among
     * them, with no step in any test.
     */
    init { performSuccessfulPageLoadClientCallbacks() }
}

/** Signing in from the login screen MainActivity shows, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LoadedWebView::class])
class LoginJobsTest : JobsTest() {
    /**
     * Privacy consent is given before the activity is built, and the decor is returned only after
     * the login page's code button label appears.
     */
    private fun loginScreen(): View {
        app().onPrivacyAgreedRun()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "\u83b7\u53d6\u9a8c\u8bc1\u7801" in texts(decor) }
        return decor
    }

    /** Types [text] into the [index]-th text field on screen. */
    private fun type(decor: View, index: Int, text: String) {
        // Fields are the nodes that accept SetText, in the order nodes() yields them; index counts
        // in that order.
        val fields = nodes(decor).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // Sets the text through the semantics action rather than key events, and throws if the
        // action has no lambda.
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * Depth-first: the view itself if it is a WebView, then each child's WebViews in child order.
     */
    private fun webViews(v: View): List<WebView> = (if (v is WebView) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } } ?: emptyList())

    /** The captcha page's WebView: it sits in a dialog over the activity. */
    private fun captcha(decor: View) =
        (listOf(decor) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }).flatMap { webViews(it) }

    private fun loggedIn() = (app().graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account

    @Test
    fun signInWithPassword() {
        val decor = loginScreen()
        // Password mode comes first, so field 0 takes the phone and field 1 the password.
        click(decor, "\u6539\u7528\u5bc6\u7801\u767b\u5f55")
        type(decor, 0, "13800000001")
        type(decor, 1, "pass1234")
        click(decor, "\u767b\u5f55")
        waitFor { loggedIn() != null }
        assertEquals("13800000001", app().graph.sessions.cached?.phone)
    }

    @Test
    fun signInWithAnSmsCodeBehindTheCaptcha() {
        val decor = loginScreen()
        type(decor, 0, "13800000002")
        click(decor, "\u83b7\u53d6\u9a8c\u8bc1\u7801")
        // The captcha page is the stand-in asset in a WebView; its script calls the "captcha" bridge.
        fun shown() = captcha(decor)
        // shown() searches again on each poll, since the dialog and its WebView appear only after
        // the click.
        waitFor { shown().isNotEmpty() }
        // The cast throws if the object registered under that name is not a CaptchaBridge.
        val bridge = shadowOf(shown().first()).getJavascriptInterface("captcha") as CaptchaBridge
        bridge.ready()
        // Code 0 with a non-empty sign is the passing case LoginRulesTest checks, so the SMS send
        // goes ahead.
        bridge.result(0, "stub-ticket", "sign")
        // Waits for both the server's record of a sent code and the on-screen notice before the
        // code is typed.
        waitFor { TestServer.server.lastSmsCode("13800000002") != null && texts(decor).any { it.startsWith("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u81f3") } }
        type(decor, 0, TestServer.server.lastSmsCode("13800000002")!!)
        waitFor { loggedIn() != null }
        assertEquals("13800000002", app().graph.sessions.cached?.phone)
    }

    @Test
    fun anUnregisteredPhoneSignsUp() {
        val decor = loginScreen()
        type(decor, 0, "13900000009")
        click(decor, "\u83b7\u53d6\u9a8c\u8bc1\u7801")
        waitFor { captcha(decor).isNotEmpty() }
        (shadowOf(captcha(decor).first()).getJavascriptInterface("captcha") as CaptchaBridge).run { ready(); result(0, "stub-ticket", "sign") }
        waitFor { TestServer.server.lastSmsCode("13900000009") != null && texts(decor).any { it.startsWith("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u81f3") } }
        type(decor, 0, TestServer.server.lastSmsCode("13900000009")!!)
        // A phone the server does not know leads to the profile form instead of straight to
        // LoggedIn.
        waitFor { "完善资料" in texts(decor) }
        type(decor, 0, "孙七")
        click(decor, "我已阅读并同意《用户协议》和《隐私政策》")
        click(decor, "注册并登录")
        waitFor { loggedIn() != null }
        assertEquals("13900000009", app().graph.sessions.cached?.phone)
    }

    @Test
    fun signOutFromSettings() {
        signIn("13800000003")
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "我" in texts(decor) }
        click(decor, "我")
        waitFor { "设置" in texts(decor) }
        click(decor, "设置")
        waitFor { "退出登录" in texts(decor) }
        click(decor, "退出登录")
        // The first click opens a confirmation; this one confirms it.
        click(decor, "退出")
        waitFor { app().graph.auth.value is AppGraph.AuthState.LoggedOut }
        waitFor { "\u83b7\u53d6\u9a8c\u8bc1\u7801" in texts(decor) }
    }

    @Test
    fun signingInOnAnotherPhoneSendsThisOneBackToTheLoginPageWithTheReason() {
        val session = signIn("13800000004")
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Waits for Connected too, since the kick this test expects comes over that long
        // connection.
        waitFor { "我" in texts(decor) && session.connection.state.value is ConnectionState.Connected }
        // The same account signs in on another phone: the stand-in kicks this phone's long connection.
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val phone = DeviceInfo("another-phone", "Android 15", "Robolectric")
        // login() suspends, so it runs to completion here on the test thread.
        runBlocking { AuthApi(ImHttp(OkHttpClient(), ServerConfig(), phone, store), store, phone).login("13800000004", "pass1234") }
        waitFor { "你的账号已在另一台手机上登录" in texts(decor) }
        assertEquals(AppGraph.AuthState.LoggedOut, app().graph.auth.value)
    }
}
