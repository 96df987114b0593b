package im.app.ui.drive

import im.app.MainActivity
import im.app.TestKeyStore
import im.app.TestServer
import im.app.click
import im.app.signIn
import im.app.texts
import im.app.waitFor
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The drive part's jobs from the home page: the drive tab and its spaces. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }

    @Test
    fun driveTabShowsTheCompanySpace() {
        signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The tab shows once the page blocks allow "drive", as the stand-in's seed does.
        waitFor { "云盘" in texts(decor) }
        click(decor, "云盘")
        // The tenant's company space (kind 5) is the drive home's main space.
        waitFor { "企业空间" in texts(decor) }
    }
}
