package im.app.ui.media

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import im.app.MainActivity
import im.app.TestKeyStore
import im.app.TestServer
import im.app.app
import im.app.click
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.o
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/** Media from the program's start: MainActivity, a chat's attachments, the file preview, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }

    private val store get() = TestServer.server.store

    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun aSentDocumentIsConvertedOnTheServerAndShownInThePreview() {
        val session = signIn()
        synchronized(store) {
            val peer = store.users.values.first { it.phone == "13800000002" }.id
            val doc = store.files.newObject(peer, "file", "周报.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            store.files.put(doc, "本周完成了发布".toByteArray())
            store.post(store.single(session.userId, peer), peer, "file",
                o("url" to store.files.fileUrl(doc.key), "name" to doc.name, "size" to doc.size, "mime" to doc.mime))
        }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor { "周报.docx" in texts(decor) }
        click(decor, "周报.docx")

        // The server answers "converting" first; the screen polls until the page is ready and shows it.
        waitFor(15_000) { webViews(decor).any { shadowOf(it).lastLoadedUrl?.startsWith("file:") == true } }

    }

    @Test
    fun aVoiceNoteIsDownloadedAndPlayedFromItsBubble() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val session = signIn()
        synchronized(store) {
            val peer = store.users.values.first { it.phone == "13800000002" }.id
            val note = store.files.newObject(peer, "audio", "note.m4a", "audio/mp4")
            store.files.put(note, ByteArray(256) { it.toByte() })
            store.post(store.single(session.userId, peer), peer, "audio",
                o("url" to store.files.fileUrl(note.key), "duration_ms" to 3000, "size" to note.size))
        }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor { "3″" in texts(decor) }
        click(decor, "3″")
        waitFor { app().graph.audioPlayer.playing.value != null }
    }

    @Test
    fun aFileThatCannotBePreviewedIsDownloadedAndOpenedWithAnotherApp() {
        val session = signIn()
        synchronized(store) {
            val peer = store.users.values.first { it.phone == "13800000002" }.id
            val zip = store.files.newObject(peer, "file", "资料.zip", "application/zip")
            store.files.put(zip, ByteArray(512) { it.toByte() })
            store.post(store.single(session.userId, peer), peer, "file",
                o("url" to store.files.fileUrl(zip.key), "name" to zip.name, "size" to zip.size, "mime" to zip.mime))
        }
        // The phone has a viewer for zip files.
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Unzip")
        shadowOf(app().packageManager).installPackage(PackageInfo().apply { packageName = viewer.packageName })
        shadowOf(app().packageManager).addOrUpdateActivity(ActivityInfo().apply { packageName = viewer.packageName; name = viewer.className; exported = true })
        shadowOf(app().packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/zip") })

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor { "资料.zip" in texts(decor) }
        click(decor, "资料.zip")
        waitFor { "用其他应用打开" in texts(decor) }
        click(decor, "用其他应用打开")
        waitFor { texts(decor).any { "viewer" in it } }
        click(decor, texts(decor).first { "viewer" in it })
        val started = shadowOf(main).nextStartedActivity
        assertEquals(viewer, started.component)
        assertEquals("application/zip", started.type)
    }

    @Test
    fun aFilePickedFromThePhoneIsUploadedAndSentToTheChat() {
        val session = signIn()
        val conv = synchronized(store) { store.single(session.userId, store.users.values.first { it.phone == "13800000002" }.id) }
        val picked = File(app().cacheDir, "plan.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        // The input bar's "more" button opens the attachment panel.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" } }
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        click(decor, "文件")
        waitFor { "从手机文件中选择" in texts(decor) }
        click(decor, "从手机文件中选择")
        // The system document picker answers with the chosen file.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Its bytes go to object storage and the chat gets a file message for them.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.type == "file" && "\"size\":2048" in it.content.toString() } } }
    }

    @Test
    fun clearingTheCacheFromStorageSettingsDeletesLooseCacheFiles() {
        signIn()
        val loose = File(app().cacheDir, "old/loose.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "我" in texts(decor) }
        click(decor, "我")
        waitFor { "设置" in texts(decor) }
        click(decor, "设置")
        waitFor { "存储空间" in texts(decor) }
        click(decor, "存储空间")
        waitFor { "缓存" in texts(decor) && "计算中…" !in texts(decor) }
        click(decor, "清理")
        // The dialog's button (the last one shown) confirms.
        waitFor { "清理缓存" in texts(decor) }
        nodes(decor).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.children.any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "清理" } == true } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { !loose.exists() }
    }
}
