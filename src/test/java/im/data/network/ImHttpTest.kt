/*
 * Runs AuthApi and ImHttp against a new StubServer for each test. Each signIn builds its own
 * in-memory session store, device and client, and logs in with the shared password. The tests
 * check that login stores tokens and that a rejected login throws ApiException and stores nothing.
 * They also check that a stale or nearly expired access token is replaced, and that a user
 * disabled by an admin loses the session, which onSessionInvalid reports.
 */
package im.data.network

import im.core.model.ApiException
import im.core.network.DeviceInfo
import im.stub.server.StubServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The HTTP client against the server stand-in: envelope, bearer token, refresh, session drop. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImHttpTest {
    private lateinit var server: StubServer
    /**
     * 20-second read timeout, twice OkHttp's default of 10 seconds.
     */
    private val okHttp = OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build()

    @Before fun start() {
        server = StubServer.start()
        System.setProperty("im.server", server.url)
    }

    @After fun stop() = server.stop()

    private fun signIn(phone: String): Pair<AuthApi, AccountSessionStore> {
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        // The device id is built from the phone, so each signed-in user gets its own device.
        val device = DeviceInfo("dev-$phone", "Android 15", "Robolectric")
        val api = AuthApi(ImHttp(okHttp, ServerConfig(), device, store), store, device)
        runBlocking { api.login(phone, "pass1234") }
        return api to store
    }

    @Test fun loginStoresTokensAndAuthedCallsDecodeTheEnvelope() = runBlocking {
        val (api, store) = signIn("13800000001")
        // The !! fails the test if login stored no session.
        assertTrue(store.load()!!.accessToken.isNotEmpty())
        val identities = api.accountIdentities()
        assertEquals("13800000001", identities.accountPhone)
        assertTrue(identities.items.isNotEmpty())
    }

    // The stand-in answers API errors with HTTP 200; ImHttp.call takes only a non-2xx reply as a failure.
    @Test fun rejectedLoginIsTheEnvelopesCode() {
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val device = DeviceInfo("dev-x", "Android 15", "Robolectric")
        val bad = AuthApi(ImHttp(okHttp, ServerConfig(), device, store), store, device)
        // Any non-zero code passes; what matters is that login throws and leaves the store empty.
        assertTrue(assertThrows(ApiException::class.java) { runBlocking { bad.login("13800000001", "wrong") } }.code != 0)
        assertNull(store.load())
    }
    @Test fun expiredTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val (api, store) = signIn("13800000002")
        val before = store.load()!!
        // The server no longer knows this access token (2001) while it still looks valid here.
        store.update { it!!.withSession(before.copy(accessToken = "stale")) }
        // Returning without an exception means the call was retried successfully after the
        // refresh.
        api.accountIdentities()
        val after = store.load()!!
        assertNotEquals("stale", after.accessToken)
        // The refresh token changed as well, so a refresh rotates both tokens.
        assertNotEquals(before.refreshToken, after.refreshToken)
    }

    @Test fun tokenCloseToExpiryIsRefreshedAhead() = runBlocking {
        // Set before sign-in so the issued token lives only 30 s, short enough that the next call
        // refreshes it first.
        server.accessTtlMs = 30_000
        val (api, store) = signIn("13800000003")
        val first = store.load()!!.accessToken
        api.accountIdentities()
        assertNotEquals(first, store.load()!!.accessToken)
    }
    @Test fun fatalCodeDropsTheSession() = runBlocking {
        val (admin, _) = signIn("13800000001")
        val (member, store) = signIn("13800000003")
        var invalid: SessionInvalid? = null
        // Set on the member's client before the failing call, so the drop is recorded.
        member.http.onSessionInvalid = { invalid = it }
        val uid = store.load()!!.userId
        // The admin's client disables the member's user id on the server; the member's stored
        // tokens are left as they are.
        admin.http.postNoContent("/org-admin/users/$uid/disable", kotlinx.serialization.json.JsonObject(emptyMap()))
        val code = assertThrows(ApiException::class.java) { runBlocking { member.accountIdentities() } }.code
        assertTrue(code in REFRESH_FATAL)
        // The failed call also cleared the stored session, not just the call itself.
        assertNull(store.load())
        assertEquals(uid, invalid!!.userId)
    }
}
