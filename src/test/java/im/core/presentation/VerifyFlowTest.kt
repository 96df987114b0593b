/*
 * Drives VerifyFlow end to end against a StubServer: setUp logs in over real HTTP, keeps the
 * session in an in-memory AccountSessionStore and builds the AppApi and VerifyWho that each test
 * hands to a new VerifyFlow. Each test calls prove, which starts flow.run in a child coroutine,
 * waits for the first Prove panel and then plays the user by posting events tagged with that
 * panel's id. MemoryDevice stands in for the device key store: newKey makes an EC key under alias
 * "k<accountId>", commit records the key id, and signing returns KeyGone once an alias is missing.
 * waitFor and waitPanel poll shared state every 20 ms and fail early if the running flow has
 * already ended.
 */
package im.core.presentation

import android.app.KeyguardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import im.core.model.ApiException
import im.core.model.VerifyOp
import im.core.network.DeviceInfo
import im.data.network.AccountPersistence
import im.data.network.AccountSessionStore
import im.data.network.AppApi
import im.data.network.ImHttp
import im.data.network.ServerConfig
import im.data.network.StoredAccount
import im.data.network.StoredIdentity
import im.data.network.StoredSession
import im.stub.server.StubServer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Step-up verification against the server stand-in: SMS/password check, then key enroll and device signing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VerifyFlowTest {
    private lateinit var server: StubServer
    private lateinit var api: AppApi
    private lateinit var who: VerifyWho
    /**
     * Collects every toast the flow shows; tests count them, and failure messages include them
     * together with logs.
     */
    private val toasts = ArrayList<String>()
    private val logs = ArrayList<String>()
    /**
     * Holds the Deferred that prove starts, so waitFor can report the flow's own exception instead
     * of sitting out its timeout.
     */
    private var running: kotlinx.coroutines.Deferred<*>? = null

    /** Keys live in memory; signing uses a real EC key so the stand-in can check it. */
    private inner class MemoryDevice : Verify {
        val keys = HashMap<String, KeyPair>()
        /**
         * The (accountId, keyId) pair from the last commit; keyId returns its key id only for that
         * same account and an empty string otherwise, for example before any enrollment.
         */
        var committed: Pair<Long, String>? = null
        /**
         * The real Robolectric KeyguardManager; secureDeviceEnrollsKeyThenSigns marks it secure
         * through its shadow before it expects an ENROLL panel.
         */
        override val keyguard: KeyguardManager =
            ApplicationProvider.getApplicationContext<Context>().getSystemService(KeyguardManager::class.java)!!
        override suspend fun keyId(accountId: Long) = committed?.takeIf { it.first == accountId }?.second.orEmpty()
        /**
         * Uses the same alias scheme as newKey, so a key made for account 7 is looked up as "k7".
         */
        override suspend fun sign(accountId: Long, payload: String, title: String, detail: String, enrolled: Boolean) =
            signWith("k$accountId", payload, title, detail, enrolled)
        override suspend fun signWith(alias: String, payload: String, title: String, detail: String, enrolled: Boolean): VerifySign {
            val key = keys[alias] ?: return VerifySign.KeyGone
            // Signs the payload's UTF-8 bytes with SHA256withECDSA using the private half of the
            // stored pair.
            val s = Signature.getInstance("SHA256withECDSA").apply { initSign(key.private); update(payload.toByteArray()) }
            return VerifySign.Ok(s.sign())
        }
        override suspend fun newKey(accountId: Long): Verify.NewKey {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            keys["k$accountId"] = pair
            val device = this
            val owner = accountId
            // Returns the X.509-encoded public key with the alias and account, and points back at
            // this MemoryDevice so the flow can commit or discard through it.
            return object : Verify.NewKey {
                override val repository = device
                override val accountId = owner
                override val publicKey: ByteArray = pair.public.encoded
                override val alias = "k$accountId"
            }
        }
        override suspend fun commit(alias: String, keyId: String, accountId: Long) { committed = accountId to keyId }
        override suspend fun discard(alias: String) { keys.remove(alias) }
    }

    @Before
    fun setUp() = runBlocking {
        server = StubServer.start()
        // Records tag, message, exception and its cause, so an assertion failure can show what the
        // flow logged.
        im.core.model.ImLog.sink = im.core.model.ImLog.Sink { _, tag, msg, e -> logs.add("$tag $msg $e ${e?.cause}") }
        // Points the im.server system property at the stub server before any HTTP client is built
        // below.
        System.setProperty("im.server", server.url)
        // Single account slot behind the persistence; write and writeDurably both just replace it.
        var stored: StoredAccount? = null
        val sessions = AccountSessionStore(object : AccountPersistence {
            override fun read() = stored
            override fun write(sa: StoredAccount) { stored = sa }
            override fun writeDurably(sa: StoredAccount) { stored = sa }
        })
        val http = ImHttp(OkHttpClient(), ServerConfig(), DeviceInfo("dev-1", "15", "Pixel"), sessions)
        // Logs in over HTTP; the response supplies the user id, both tokens and the account id
        // used below.
        val login = http.post("/auth/login", buildJsonObject {
            put("phone", "13800000001"); put("password", "pass1234"); put("device_id", "dev-1"); put("device_type", "android")
        }, JsonObject.serializer())
        val userId = CardUi.long("user_id", CardUi.obj("user", login))
        // The access token is marked valid for one hour (3,600,000 ms) and the refresh token for
        // one day (86,400,000 ms) from now.
        val session = StoredSession(userId, CardUi.string("access_token", login), System.currentTimeMillis() + 3_600_000,
            CardUi.string("refresh_token", login), System.currentTimeMillis() + 86_400_000)
        sessions.update { StoredAccount(userId, listOf(StoredIdentity(session))) }
        api = AppApi(http, 0)
        who = VerifyWho(CardUi.long("account_id", CardUi.obj("account", login)), userId, "dev-1", "13800000001")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs the operation in async inside coroutineScope, so a failure on either side cancels the
     * other; waits up to 10 s for the first Prove panel, lets block act on it, then awaits the
     * result. A VerifyAborted becomes an AssertionError with toasts and logs attached, and a test
     * expecting an abort finds it as the cause.
     */
    private suspend fun <T> prove(flow: VerifyFlow, block: suspend (VerifyPanel.Prove) -> Unit, run: suspend () -> T): T = try {
        kotlinx.coroutines.coroutineScope {
            val result = async { run() }
            running = result
            val panel = withTimeout(10_000) { flow.panel.first { it is VerifyPanel.Prove } } as VerifyPanel.Prove
            block(panel)
            result.await()
        }
    } catch (e: VerifyAborted) {
        throw AssertionError("aborted; toasts=$toasts logs=$logs", e)
    }

    /**
     * Polls check every 20 ms for up to 10 s; state() is evaluated only for the timeout message.
     */
    private suspend fun waitFor(state: () -> Any? = { null }, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            running?.takeIf { it.isCompleted }?.getCompletionExceptionOrNull()?.let { throw AssertionError("flow ended; toasts=$toasts logs=$logs", it) }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; toasts=$toasts logs=$logs panel=${state()}")
            kotlinx.coroutines.delay(20)
        }
    }

    /**
     * Matches only while the current panel is a Prove that passes check; a null or any other panel
     * keeps it waiting.
     */
    private suspend fun waitPanel(flow: VerifyFlow, check: (VerifyPanel.Prove) -> Boolean) =
        waitFor({ flow.panel.value }) { (flow.panel.value as? VerifyPanel.Prove)?.let(check) == true }

    @Test
    fun smsCheckWithCooldownWrongThenRightCode() = runBlocking {
        // The keyguard is not marked secure here, and the test expects a LOGIN panel.
        val flow = VerifyFlow(api, MemoryDevice(), { who }, toasts::add)
        var calls = 0
        val token = prove(flow, { p ->
            assertEquals(VerifyPanel.Kind.LOGIN, p.kind)
            // A code sent before any Send is expected to raise the first toast, which is checked
            // after run returns.
            flow.post(VerifyFlow.Event.Ok(p.id, code = "123456"))
            flow.post(VerifyFlow.Event.Send(p.id))
            waitPanel(flow) { it.sent && !it.busy }
            // A second Send straight away and then the wrong code 000000; the test waits until the
            // toast count reaches two in all.
            flow.post(VerifyFlow.Event.Send(p.id))
            flow.post(VerifyFlow.Event.Ok(p.id, code = "000000"))
            waitFor { toasts.size == 2 }
            waitPanel(flow) { !it.busy }
            // Uses the code the stub server actually issued for this phone.
            flow.post(VerifyFlow.Event.Ok(p.id, code = server.lastSmsCode("13800000001")!!))
            // After a correct code the panel turns closing; the final Ok dismisses it, and the
            // panel is null once run returns.
            waitPanel(flow) { it.closing }
            flow.post(VerifyFlow.Event.Ok(p.id))
        }) {
            // The operation is first called with a null token and throws ApiException(21003),
            // which sends the flow into verification; the retry gets the token and returns it, so
            // calls ends at 2.
            flow.run(VerifyOp.RemoveDevice(1)) { t -> calls++; if (t == null) throw ApiException(21003); t }
        }
        assertTrue(token.isNotEmpty())
        assertEquals(2, calls)
        assertEquals(2, toasts.size)
        assertEquals("请先获取验证码", toasts.first())
        assertEquals(null, flow.panel.value)
    }

    @Test
    fun passwordCancelAbortsWithoutToast() = runBlocking {
        val flow = VerifyFlow(api, MemoryDevice(), { who }, toasts::add)
        // Captures the AssertionError that prove wraps around VerifyAborted.
        val aborted = runCatching {
            prove(flow, { p ->
                flow.post(VerifyFlow.Event.Toggle(p.id))
                waitPanel(flow) { it.usePassword }
                flow.post(VerifyFlow.Event.Cancel(p.id))
            }) { flow.run(VerifyOp.Deactivate("account")) { t -> if (t == null) throw ApiException(21003); t } }
        }.exceptionOrNull()
        assertTrue(aborted?.cause is VerifyAborted)
        assertTrue(toasts.isEmpty())
    }

    @Test
    fun secureDeviceEnrollsKeyThenSigns() = runBlocking {
        shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(KeyguardManager::class.java))
            .setIsDeviceSecure(true)
        val device = MemoryDevice()
        val flow = VerifyFlow(api, device, { who }, toasts::add)
        val token = prove(flow, { p ->
            assertEquals(VerifyPanel.Kind.ENROLL, p.kind)
            flow.post(VerifyFlow.Event.Toggle(p.id))
            waitPanel(flow) { it.usePassword }
            // Checks the password in enroll mode; afterwards the device must hold a new key and a
            // committed, non-empty key id.
            flow.post(VerifyFlow.Event.Ok(p.id, password = "pass1234"))
            waitPanel(flow) { it.closing }
            flow.post(VerifyFlow.Event.Ok(p.id))
        }) { flow.run(VerifyOp.PhoneChange("13900000000")) { t -> if (t == null) throw ApiException(21003); t } }
        assertTrue(token.isNotEmpty())
        assertTrue(device.committed!!.second.isNotEmpty())
        assertTrue(device.keys.isNotEmpty())
    }
}
