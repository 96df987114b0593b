/*
 * Logs test accounts in against a StubServer, giving each its own database and FriendRepository.
 * One test sends a request from one account, lets the other pull and accept it, and checks the
 * conversation and the request's new status; the other checks that a request to an existing friend
 * fails with code 3013 after the friend list has been pulled.
 */
package im.app

import androidx.test.core.app.ApplicationProvider
import im.core.model.ApiException
import im.core.network.DeviceInfo
import im.data.network.AccountSessionStore
import im.data.network.AppApi
import im.data.network.AuthApi
import im.data.network.ImHttp
import im.data.network.MemoryAccountPersistence
import im.data.network.ServerConfig
import im.data.room.LocalDbKey
import im.data.room.RoomImDatabase
import im.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Friend requests, accepting and the stale-code refresh, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FriendRepositoryTest {
    private lateinit var server: StubServer
    /**
     * Filled in repoOf call order, so dbs[0] is the first account a test logs in and dbs[1] the
     * second; stop() closes them all.
     */
    private val dbs = ArrayList<RoomImDatabase>()

    @Before fun start() {
        server = StubServer.start()
        System.setProperty("im.server", server.url)
    }

    @After fun stop() {
        dbs.forEach { it.close() }
        server.stop()
    }

    /**
     * Maps each login phone to the user id the server returned, so tests can address accounts by
     * id.
     */
    private val ids = HashMap<String, Long>()

    private fun repoOf(phone: String): FriendRepository = runBlocking {
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val device = DeviceInfo("dev-$phone", "Android 15", "Robolectric")
        val http = ImHttp(OkHttpClient(), ServerConfig(), device, store)
        val userId = AuthApi(http, store, device).login(phone, "pass1234").user.userId
        ids[phone] = userId
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val db = RoomImDatabase.openOrRebuild(app, "fr", userId, LocalDbKey.Cipher(ByteArray(32))).db
        dbs += db
        FriendRepository(db, AppApi(http, 13))
    }

    @Test fun requestIsAcceptedIntoAChat() = runBlocking {
        val zhao = repoOf("13800000004")
        val zhang = repoOf("13800000001")
        zhao.request(ids.getValue("13800000001"), "你好")
        zhang.refreshRequests()
        // status 0 with the first account as sender picks the request it just sent; single fails
        // unless exactly one such row exists.
        val incoming = dbs[1].friends.allRequests().single { it.fromUserId == ids.getValue("13800000004") && it.status == 0 }
        val conversation = zhang.accept(incoming.requestId)
        assertTrue(conversation.cid > 0)
        // The request list was pulled again after the accept.
        assertEquals(1, dbs[1].friends.allRequests().single { it.requestId == incoming.requestId }.status)
    }

    @Test fun aStaleRequestRefreshesFriendsThenFails() = runBlocking {
        val zhang = repoOf("13800000001")
        // Logged in only to record this account's id; its repository is not used.
        repoOf("13800000002")
        assertTrue(!zhang.synced.value)
        try {
            zhang.request(ids.getValue("13800000002"), "")
            // fail throws an AssertionError, which the ApiException catch does not swallow, so a
            // request that succeeds ends the test.
            fail("李四 is already a friend")
        } catch (e: ApiException) {
            assertEquals(3013, e.code)
            assertEquals("你们已经是好友了", FriendRepository.errorText(e))
        }
        // 3013 is a stale code: the friend list was pulled before the error went up.
        assertTrue(zhang.synced.value)
        assertTrue(dbs[0].friends.allFriends().any { it.userId == ids.getValue("13800000002") })
    }
}
