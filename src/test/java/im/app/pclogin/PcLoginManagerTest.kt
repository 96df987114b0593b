/*
 * Drives PcLoginManager against a StubServer over real HTTP under Robolectric. The phone signs in,
 * a PC asks for a login code, and the phone scans and confirms it through AuthApi. The test then
 * follows the manager's pc state, its phone-mute flag and its logout as the PC session appears and
 * goes away. Each test gets a fresh stub whose url goes into the im.server property. After the
 * test, the scope the manager runs in is cancelled before the stub stops.
 */
package im.app.pclogin

import im.core.network.DeviceInfo
import im.core.model.VerifyOp
import im.data.network.AccountSessionStore
import im.data.network.AppApi
import im.data.network.AuthApi
import im.data.network.ImHttp
import im.data.network.MemoryAccountPersistence
import im.data.network.ServerConfig
import im.stub.server.StubServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The phone's view of its PC client: the PC session among all sessions, phone mute, signing the PC out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PcLoginManagerTest {
    private lateinit var server: StubServer
    private val okHttp = OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build()
    /**
     * SupervisorJob keeps one failing child from cancelling the others. stop cancels the whole
     * scope so no manager work outlives the server.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before fun start() {
        server = StubServer.start()
        // Set in each test's setup, because every StubServer.start may give a different url.
        System.setProperty("im.server", server.url)
    }

    @After fun stop() {
        scope.cancel()
        server.stop()
    }

    /** A PC client asks for a login code, the way its login page would. */
    private fun pcLoginCode(): String {
        val body = """{"device_type":"windows","device_model":"Office PC","os_version":"Windows 11","app_version":"1.5.162"}"""
        val reply = okHttp.newCall(
            Request.Builder().url("${server.url}/api/v1/auth/qr/new").post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.body.string() }
        // The PC's code is at data.code in the reply. Either !! fails the test if the stub's reply
        // lacks it.
        return Json.parseToJsonElement(reply).jsonObject["data"]!!.jsonObject["code"]!!.jsonPrimitive.content
    }

    /**
     * Polls read every 50 ms until done accepts the value or ms milliseconds pass, then returns
     * the last reading either way, so callers check it themselves. With done = { false } it always
     * waits the full ms. For example, with ms = 1_000 it returns whatever pc holds after a second,
     * which proves the value stayed null rather than not having arrived yet.
     */
    private fun <T> await(read: () -> T, ms: Long = 10_000, done: (T) -> Boolean): T {
        val until = System.currentTimeMillis() + ms
        while (true) {
            val v = read()
            if (done(v) || System.currentTimeMillis() > until) return v
            Thread.sleep(50)
        }
    }

    @Test fun followsThePcSessionAndItsPhoneMute() = runBlocking {
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val device = DeviceInfo("dev-pc-test", "Android 15", "Robolectric")
        val http = ImHttp(okHttp, ServerConfig(), device, store)
        val auth = AuthApi(http, store, device)
        auth.login("13800000001", "pass1234")
        val manager = PcLoginManager(auth, scope)
        manager.start()
        // pc is read through await from here on, because the refreshed value may land after
        // refresh returns.
        manager.refresh()
        // Only this phone is signed in: no PC session, so the phone is never muted for one.
        assertNull(await({ manager.pc.value }, 1_000) { false })
        assertFalse(manager.mutesNotifications())

        val code = pcLoginCode()
        assertEquals("windows", auth.scanLoginQr(code).deviceType)
        // Confirming the scanned code signs the PC in, so the next refresh should find a PC
        // session.
        auth.confirmLoginQr(code, true)
        manager.refresh()
        // Waits up to the default ten seconds for the PC session to show up.
        val pc = await({ manager.pc.value }) { it != null }!!
        assertEquals("Office PC", pc.deviceModel)
        assertTrue(pc.autoLogin)

        // The mute flag is read back right away. At the end of the test mutesNotifications is
        // false again even though phone mute was never turned off: it only counts while a PC
        // session exists.
        manager.setPhoneMute(true)
        assertTrue(manager.mutesNotifications())

        // Signing a device out asks for a check first: here the password proves it.
        val verifyId = AppApi(http, 25).create(VerifyOp.RemoveDevice(pc.sessionId))
        http.post("/verify/$verifyId/confirm", buildJsonObject { put("method", "password"); put("password", "pass1234") }, JsonElement.serializer(), true)
        manager.logout(pc.sessionId, verifyId)
        // Checked without waiting: logout clears pc before it returns. The refresh and the
        // one-second wait afterwards check that the server agrees.
        assertNull(manager.pc.value)
        manager.refresh()
        assertNull(await({ manager.pc.value }, 1_000) { false })
        assertFalse(manager.mutesNotifications())
    }
}
