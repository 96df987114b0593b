package im.app.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import im.stub.server.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The update check against the server stand-in's release manifest. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdaterTest {
    @Test
    fun checkOffersNewerReleaseAndDismissalHoldsUntilManualCheck() = runBlocking {
        val server = StubServer.start()
        try {
            System.setProperty("im.updates", server.url)
            val updater = AppUpdater(ApplicationProvider.getApplicationContext(), OkHttpClient(), CoroutineScope(Dispatchers.IO))
            updater.check()
            val offered = updater.state.value
            assertTrue(offered is AppUpdaterStatePrompt)
            assertEquals("1.5.163", offered!!.manifest.versionName)
            assertEquals(false, offered.forced)
            assertEquals(offered.manifest, updater.available.value)

            // A dismissed optional release is not offered again by an automatic check...
            updater.dismiss()
            assertNull(updater.state.value)
            updater.check()
            assertNull(updater.state.value)
            // ...but a manual check offers it and reports nothing else.
            updater.reportManual = true
            updater.check()
            assertTrue(updater.state.value is AppUpdaterStatePrompt)
            assertNull(updater.notice.value)
        } finally {
            System.clearProperty("im.updates")
            server.stop()
        }
    }
}
