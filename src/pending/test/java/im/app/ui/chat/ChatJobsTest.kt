package im.app.ui.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import im.app.MainActivity
import im.app.TestKeyStore
import im.app.TestServer
import im.app.click
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.o
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A conversation from the program's start: MainActivity, the conversation list, the chat screen, the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }

    private val store get() = TestServer.server.store
    private fun userId(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone }.id }

    @Test
    fun aConversationShowsItsHistoryMarksItReadAndSendsTypedText() {
        val session = signIn()
        val peer = userId("13800000002")
        val conv = synchronized(store) { store.single(session.userId, peer) }
        val last = synchronized(store) { store.post(conv, peer, "text", o("text" to "在吗")) }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")

        // The peer's message is read from the history, and opening the chat moves the read position to it.
        waitFor { "在吗" in texts(decor) }
        waitFor { synchronized(store) { store.state(conv, session.userId).readSeq >= last.seq } }

        // Typed text goes out through the send button as a message of the conversation.
        val field = nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("你好"))
        idle()
        click(decor, "发送")
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.text() == "你好" } } }
        waitFor { "你好" in texts(decor) }
    }
}
