/*
 * Records one JVM crash into a test-owned crash directory, then checks that a report file written
 * earlier is reloaded by init and that clear empties both the latest report and the directory.
 */
package im.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Crash reports: recorded as crash-* files, the newest reloaded by the next run, cleared together. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashLogTest {
    @Test
    fun recordReloadAndClear() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val dir = File(context.filesDir, "crash")
        // Pointed at a directory under this test's filesDir, and cleared first so reports from
        // earlier runs cannot change the count of one.
        CrashLog.dir = dir
        CrashLog.clear()
        CrashLog.recordJvm(Thread.currentThread(), "E/net: boom", IllegalStateException("bad state"))
        val files = dir.listFiles { f -> f.name.startsWith("crash-") }.orEmpty()
        assertEquals(1, files.size)
        assertTrue(CrashLog.latest.value!!.text.contains("IllegalStateException: bad state"))

        // A later run finds the report left behind.
        CrashLog.clear()
        // writeText needs the directory to exist, so it is created again after clear().
        files[0].parentFile!!.mkdirs()
        File(dir, "crash-1.txt").writeText("earlier crash")
        CrashLog.init(context)
        assertEquals("earlier crash", CrashLog.latest.value!!.text)

        CrashLog.clear()
        assertNull(CrashLog.latest.value)
        assertEquals(0, dir.listFiles { f -> f.name.startsWith("crash-") }.orEmpty().size)
    }
}
