/*
 * Checks the app and announcement repositories against a stub server that each test starts and
 * stops itself, without the shared TestServer. @Config uses a plain Application, so each
 * repository is given its own context lambda. Every test logs in through AuthApi with an in-memory
 * account store, then builds a repository over a Room database named "wb". @After closes that
 * database before stopping the server.
 */
package im.app

import androidx.test.core.app.ApplicationProvider
import im.app.ui.announce.AnnouncementRepository
import im.core.model.ApiException
import im.core.network.DeviceInfo
import im.data.room.LocalDbKey
import im.data.network.AccountSessionStore
import im.data.network.AppApi
import im.data.network.AuthApi
import im.data.network.ImHttp
import im.data.network.MemoryAccountPersistence
import im.data.network.ServerConfig
import im.data.room.RoomImDatabase
import im.stub.server.StubServer
import kotlinx.coroutines.flow.first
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

/** Workbench apps (visibility, one-time code, badge) and announcements (read, ack, mute) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WorkbenchReposTest {
    private lateinit var server: StubServer
    private lateinit var http: ImHttp
    private lateinit var db: RoomImDatabase

    @Before fun start() {
        server = StubServer.start()
        // The property is set before ServerConfig() and the HTTP client are built below.
        System.setProperty("im.server", server.url)
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val device = DeviceInfo("dev-workbench", "Android 15", "Robolectric")
        http = ImHttp(OkHttpClient(), ServerConfig(), device, store)
        runBlocking { AuthApi(http, store, device).login("13800000001", "pass1234") }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        db = RoomImDatabase.openOrRebuild(app, "wb", 1L, LocalDbKey.Cipher(ByteArray(32))).db
    }

    @After fun stop() {
        db.close()
        server.stop()
    }

    @Test fun appsAreCheckedBeforeTheyOpen() = runBlocking {
        val apps = AppRepository(db, AppApi(http, 0)) { ApplicationProvider.getApplicationContext() }
        apps.refresh()
        // refresh() fills the local table. first() takes the current list from the flow, and
        // single() requires the stub to have served exactly one app.
        val app = db.apps.observeAll().first().single()
        val access = apps.checkVisible(app.appId)
        assertTrue(access is AppAccess.Visible)
        // An id the stub does not know must come back as Denied.
        assertEquals(AppAccess.Denied, apps.checkVisible(999_999L))
        val url = apps.resolveUrl(app.appId, "/orders")
        // The assertion message is the URL itself, so a failure shows what was built.
        assertTrue(url, url.contains("im_code=") && url.contains("im_app_id=${app.appId}"))
        apps.setBadge(app.appId, 3)
        // The badge is read back from the local database, not from the server.
        assertEquals(3, db.apps.get(app.appId)!!.badge)
    }

    @Test fun announcementsAreReadAckedAndMuted() = runBlocking {
        val repo = AnnouncementRepository(db, AppApi(http, 2)) { ApplicationProvider.getApplicationContext() }
        repo.refresh()
        val first = db.announcements.observeAll().first().single()
        assertTrue(first.isUnread)
        repo.read(first.announcementId)
        // read() must clear the unread flag in the local table.
        assertTrue(!db.announcements.observeAll().first().single().isUnread)
        assertTrue(repo.ack(first.announcementId).ackedAt > 0)
        repo.setMuted(true)
        assertTrue(repo.muted.value)
        // fail() throws an AssertionError. It is not an ApiException, so it escapes the catch and
        // fails the test if ack succeeds.
        try {
            repo.ack(424242L)
            fail("a missing announcement cannot be acknowledged")
        } catch (e: ApiException) {
            assertTrue(e.code != 0)
        }
    }
}
