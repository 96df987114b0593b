package im.app

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The program's start: the privacy gate, the login screen, the signed-in home and its links. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : JobsTest() {
    @Test
    fun privacyConsentComesBeforeTheLoginScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val decor = activity.window.decorView
        assertTrue(texts(decor).toString(), "用户协议与隐私政策" in texts(decor))
        // Declining only asks again; nothing is recorded.
        click(decor, "不同意")
        assertTrue(texts(decor).toString(), "温馨提示" in texts(decor))
        click(decor, "再看看")
        click(decor, "同意")
        assertTrue(app().graph.privacyAgreed.value)
        assertEquals(8, app().getSharedPreferences("privacy", 0).getInt("agreed_version", 0))
        waitFor { texts(decor).any { it.startsWith("登录即表示你已阅读并同意") } }
    }

    @Test
    fun signedInStartShowsTheHomeTabsAndFollowsChatLinks() {
        val session = signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val decor = controller.get().window.decorView
        assertTrue(texts(decor).toString(), texts(decor).containsAll(listOf("消息", "通讯录", "工作台")))
        click(decor, "通讯录")
        click(decor, "消息")

        // A push link names the conversation; the signed-in shell takes it and clears it.
        val cid = runBlocking { session.openFileHelper() }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("jkim://push/chat?cid=$cid&uid=${session.userId}"))
        controller.newIntent(link)
        assertNull(link.data)
        waitFor { app().pendingOpenCid.value == null }
        // The notification extras work the same way, and a reminder opens the chat at its message.
        controller.newIntent(Intent().putExtra("im.app.OPEN_REMINDER_CID", cid).putExtra("im.app.OPEN_REMINDER_SEQ", 1L))
        waitFor { app().pendingOpenReminder.value == null }
    }
}
