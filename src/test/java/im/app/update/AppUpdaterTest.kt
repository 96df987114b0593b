package im.app.update

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import im.stub.server.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    @Test
    fun downloadVerifiesTheApkAndOpensTheInstallerOnceInstallsAreAllowed() = runBlocking {
        val server = StubServer.start()
        try {
            System.setProperty("im.updates", server.url)
            // The release URL is https, as the manifest demands; the stand-in answers it over plain http.
            val http = OkHttpClient.Builder()
                .addInterceptor { it.proceed(it.request().newBuilder().url(it.request().url.newBuilder().scheme("http").build()).build()) }
                .build()
            val context = ApplicationProvider.getApplicationContext<Application>()
            val updater = AppUpdater(context, http, CoroutineScope(Dispatchers.IO))
            updater.check()
            updater.startDownload()
            // Without leave to install packages the user is sent to grant it first.
            withTimeout(10_000) { updater.state.first { it is AppUpdaterStateNeedsPermission } }
            // The updater leaves its state first and asks on its own thread a moment later.
            val asked = (1..500).asSequence().mapNotNull { shadowOf(context).nextStartedActivity ?: null.also { Thread.sleep(20) } }.first()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            updater.retryInstall()
            assertTrue(updater.state.value is AppUpdaterStateInstalling)
            assertEquals("application/vnd.android.package-archive", shadowOf(context).nextStartedActivity.type)
        } finally {
            System.clearProperty("im.updates")
            server.stop()
        }
    }
}
