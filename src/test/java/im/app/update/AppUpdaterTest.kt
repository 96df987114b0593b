package im.app.update

import android.provider.Settings
import im.app.JobsTest
import im.app.MainActivity
import im.app.TestServer
import im.app.app
import im.app.checkForUpdate
import im.app.click
import im.app.idle
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app update from the start's check: the sheet, the https download and the install prompt. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUpdaterTest : JobsTest() {
    companion object {
        /** The release files come over https: the app's client trusts the stand-in's certificate as the phone's own store would. */
        @BeforeClass
        @JvmStatic
        fun trustTheStandIn() {
            val store = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
            store.writeBytes(StubServer::class.java.getResourceAsStream(StubServer.TLS_STORE)!!.readBytes())
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", StubServer.TLS_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    @After
    fun noUpdates() {
        System.clearProperty("im.updates")
    }

    @Test
    fun theStartsCheckOffersTheReleaseWhoseSheetDownloadsItAndOpensTheInstaller() {
        System.setProperty("im.updates", TestServer.server.url)
        signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "v1.5.162 → v1.5.163 · 20 B" in texts(decor) }
        assertTrue("发现新版本" in texts(decor))

        // A dismissed release is not offered again by an automatic check, only by a manual one.
        click(decor, "取消")
        waitFor { "发现新版本" !in texts(decor) }
        runBlocking { app().graph.updater.check() }
        idle()
        assertFalse("发现新版本" in texts(decor))
        app().checkForUpdate()
        waitFor { "发现新版本" in texts(decor) }

        // The APK is fetched over https and verified; without leave to install packages the user is sent to grant it.
        click(decor, "立即更新")
        waitFor { "去授权" in texts(decor) }
        fun started(action: String?) = generateSequence { shadowOf(app()).nextStartedActivity }.any { it.action == action }
        waitFor { started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) }
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        click(decor, "去授权")
        waitFor { "安装" in texts(decor) }
        val installer = shadowOf(app()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("stand-in apk 1.5.163", File(app().cacheDir, "updates/im-191.apk").readText())
    }
}
