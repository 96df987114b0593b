package im.app

import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import im.stub.server.StubServer
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The phone's key store does not exist on the JVM: this one keeps the app's AES keys and its EC verify keys in memory. */
object TestKeyStore {
    val keys = HashMap<String, Key>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Store())
    }

    class Store : Provider("AndroidKeyStore", "1.0", "keys in memory") {
        init {
            put("KeyStore.AndroidKeyStore", Spi::class.java.name)
            put("KeyGenerator.AES", Gen::class.java.name)
            put("KeyPairGenerator.EC", PairGen::class.java.name)
        }
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    class Gen : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    class PairGen : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().also { keys[alias] = it.private }
    }
}

/** One server stand-in for the whole test run; the app reads its address from im.server. */
object TestServer {
    val server: StubServer by lazy { StubServer.start().also { System.setProperty("im.server", it.url) } }
}

fun idle() {
    reviveUiDispatcher()
    shadowOf(Looper.getMainLooper()).idle()
}

private var revivedFor: Any? = null

/**
 * Robolectric empties the main looper between tests, dropping the dispatch Compose's main
 * dispatcher (a static) had posted; its "scheduled" flags stay set and it never runs again. Once a
 * test, post that dispatch again. Robolectric also resets the choreographer before it empties the looper: a frame the
 * last test's threads asked for in between leaves the choreographer sure of a frame that never comes, so clear that too.
 */
private fun reviveUiDispatcher() {
    val app = ApplicationProvider.getApplicationContext<android.content.Context>()
    if (app === revivedFor) return
    revivedFor = app
    val main = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
    val callback = main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main)
    val choreographer = android.view.Choreographer.getInstance()
    android.view.Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(choreographer, false)
    android.os.Handler(Looper.getMainLooper()).post(callback as Runnable)
    choreographer.postFrameCallback(callback as android.view.Choreographer.FrameCallback)
}

fun app(): ImApplication = ApplicationProvider.getApplicationContext()

/** Agrees to the privacy notice and signs in [phone] against the server stand-in. */
fun signIn(phone: String = "13800000001"): AccountSession {
    val app = app()
    app.onPrivacyAgreedRun()
    runBlocking { app.graph.login(phone, "pass1234") }
    idle()
    return (app.graph.auth.value as AppGraph.AuthState.LoggedIn).account
}

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/** The Compose roots of the activity's window and of every dialog shown over it. */
fun composeRoots(decor: View): List<ViewRootForTest> {
    fun walk(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    return walk(decor) + ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { walk(it.window!!.decorView) }
}

/** Lays out each root first (as Compose's own test rule does), so lists composed since the last frame show their rows. */
fun nodes(decor: View) = composeRoots(decor).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

/** Every text the screen shows. */
fun texts(decor: View): List<String> =
    nodes(decor).mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }

/** Clicks the innermost clickable node that holds [text] (itself or one of its children). */
fun click(decor: View, text: String) {
    fun SemanticsNode.shows(t: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true || children.any { it.shows(t) }
    val target = nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(text) }
        .minByOrNull { it.all().size } ?: error("nothing clickable shows \"$text\": ${texts(decor)}")
    target.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Idles the main looper until [done] holds; the app's network work runs on other threads meanwhile. */
fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Long-presses the innermost long-clickable node that holds [text]. */
fun longClick(decor: View, text: String) {
    fun SemanticsNode.shows(t: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true || children.any { it.shows(t) }
    val target = nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnLongClick) != null && it.shows(text) }
        .minByOrNull { it.all().size } ?: error("nothing long-clickable shows \"$text\": ${texts(decor)}")
    target.config[SemanticsActions.OnLongClick].action!!.invoke()
    idle()
}

/**
 * As Compose's own test rule does, endless frame loops (spinners, the scan line, pop-ups that follow their anchor) are
 * parked so that idling the main looper can end. Call before the activity is made; [restoreFrames] after.
 */
@OptIn(InternalComposeUiApi::class)
fun parkEndlessFrames() {
    val park = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }
    WindowRecomposerPolicy.setFactory { view -> view.createLifecycleAwareWindowRecomposer(park) }
}

@OptIn(InternalComposeUiApi::class)
fun restoreFrames() = WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)

/** Every attached window: pop-ups, dialogs and sheets are windows of their own beside the activity's. */
fun windows(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
    return views.filterIsInstance<View>().filter { it.isAttachedToWindow }
}

/** Every window's nodes. */
fun windowNodes(): List<SemanticsNode> = windows().flatMap { nodes(it) }

/** The peer of the ringing [call] answers on its phone (the server pushes call.updated) and its device enters the RTC room. */
fun peerAnswers(session: AccountSession, call: im.stub.server.LiveCall, peer: Long) {
    val store = TestServer.server.store
    synchronized(store) {
        call.parts.getValue(peer).apply { state = "joined"; joinedAt = System.currentTimeMillis() }
        call.state = "connected"; call.answeredAt = System.currentTimeMillis()
        store.live.callChanged(call, "peer-phone")
    }
    com.tencent.trtc.TRTCCloud.sharedInstance(app()).remoteUserEnterRoom(peer.toString())
    waitFor { session.calls.state.value?.phase == im.app.call.CallManager.Phase.CONNECTED }
}

/** A job test class: the phone's key store and the server stand-in are set up once for the class. */
abstract class JobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }
}

/** A job test class whose pages show pop-ups, spinners or the scan line: their endless frames are parked for each test. */
abstract class ParkedJobsTest : JobsTest() {
    @Before
    fun park() = parkEndlessFrames()

    @After
    fun unpark() = restoreFrames()
}
