package im.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs MainActivity under Robolectric against the server stand-in
 * (-Dim.server=URL, or one started here) and writes what the screen shows to
 * <im.run.out>/start.png and start.txt (default target/run). With -Dim.phone=... it agrees to the
 * privacy notice and signs that account in first (password pass1234, or -Dim.password).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunTest {
    companion object {
        /** Before the app is created: it reads im.server then. */
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            if (System.getProperty("im.server").isNullOrEmpty()) TestServer.server
        }
    }

    @Test
    fun run() {
        System.getProperty("im.phone")?.takeIf { it.isNotEmpty() }?.let { phone ->
            app().onPrivacyAgreedRun()
            kotlinx.coroutines.runBlocking { app().graph.login(phone, System.getProperty("im.password") ?: "pass1234") }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the first requests (config, sync) come back before the screen is taken.
        repeat(30) { idle(); Thread.sleep(50) }
        val decor = activity.window.decorView
        val out = File(System.getProperty("im.run.out") ?: "target/run").apply { mkdirs() }
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        // Dialogs (the privacy notice) have their own windows, drawn over the activity's.
        org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.window!!.decorView.draw(canvas) }
        File(out, "start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "start.txt").writeText(texts(decor).joinToString("\n"))
        println("[start] ${File(out, "start.png")}: ${texts(decor)}")
    }
}
