/*
 * Runs MainActivity under Robolectric against the stub server that JobsTest starts once for the
 * class. The first test starts with no sign-in and goes through the consent dialog to the login
 * screen. The second signs in before the activity is built, then delivers three kinds of intent
 * through newIntent: a push link, reminder extras, and the content intent of a posted
 * notification. Access to the server's store is synchronized because the server's own threads use
 * the same store.
 */
package im.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import im.stub.server.o
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The program's start: the privacy gate, the login screen, the signed-in home and its links. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : JobsTest() {
    /**
     * Nothing here calls signIn or onPrivacyAgreedRun, so the consent dialog is the first thing
     * shown. texts can read it because composeRoots also walks every shown dialog.
     */
    @Test
    fun privacyConsentComesBeforeTheLoginScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val decor = activity.window.decorView
        // The message is the whole text list, so a failure shows what the screen held instead.
        assertTrue(texts(decor).toString(), "用户协议与隐私政策" in texts(decor))
        // Declining only asks again; nothing is recorded.
        click(decor, "不同意")
        assertTrue(texts(decor).toString(), "温馨提示" in texts(decor))
        click(decor, "再看看")
        click(decor, "同意")
        assertTrue(app().graph.privacyAgreed.value)
        // The read defaults to 0, so this fails if agreeing wrote nothing under agreed_version.
        assertEquals(8, app().getSharedPreferences("privacy", 0).getInt("agreed_version", 0))
        // The login screen comes some frames after the dialog closes, so this polls rather than
        // asserts once.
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
        // After newIntent returns, the shell has cleared the data on this same Intent object,
        // which is what assertNull checks.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("jkim://push/chat?cid=$cid&uid=${session.userId}"))
        controller.newIntent(link)
        assertNull(link.data)
        waitFor { app().pendingOpenCid.value == null }
        // A reminder opens the chat at its message.
        controller.newIntent(Intent().putExtra("im.app.OPEN_REMINDER_CID", cid).putExtra("im.app.OPEN_REMINDER_SEQ", 1L))
        waitFor { app().pendingOpenReminder.value == null }

        // A message notification's own intent opens its chat: the page shows the message and reads it.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the app marked as in the background, the peer's message is expected to post a
        // notification.
        app().foreground.value = false
        val store = TestServer.server.store
        val peer = synchronized(store) { store.users.values.first { it.phone == "13800000002" }.id }
        val conv = synchronized(store) { store.single(session.userId, peer) }
        val last = synchronized(store) { store.post(conv, peer, "text", o("text" to "今晚开会")) }
        val shown = shadowOf(app().getSystemService(NotificationManager::class.java))
        // Takes the saved content intents of all posted notifications and keeps the one whose
        // OPEN_CID extra is this conversation.
        fun opener() = shown.allNotifications.mapNotNull { n -> n.contentIntent?.let { shadowOf(it).savedIntent } }
            .firstOrNull { it.getLongExtra("im.app.OPEN_CID", 0L) == conv.cid }
        waitFor { opener() != null }
        app().foreground.value = true
        controller.newIntent(opener())
        // Both conditions must hold: the text is visible and the server's read position has
        // reached the posted message.
        waitFor { "今晚开会" in texts(decor) && synchronized(store) { store.state(conv, session.userId).readSeq >= last.seq } }
    }
}
