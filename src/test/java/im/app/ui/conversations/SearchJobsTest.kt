/*
 * Robolectric test of the home page's search, run against the test server's store. It posts a
 * message from the seeded peer before the activity starts, opens search through the button whose
 * click label is "搜索", and then types queries by invoking SetText on the search field. It checks
 * contact results for full pinyin, for initials and for the display name. It then searches message
 * text, expects the "聊天记录" section, and opens the conversation from that hit.
 */
package im.app.ui.conversations

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import im.app.JobsTest
import im.app.MainActivity
import im.app.TestServer
import im.app.click
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.o
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The home page's search: people by name or pinyin and messages here and on the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchJobsTest : JobsTest() {
    /**
     * A getter, so each use reads the server's current store instead of one captured when the test
     * instance is built.
     */
    private val store get() = TestServer.server.store

    @Test
    fun searchFindsAContactAndAMessageAndOpensTheConversation() {
        val session = signIn()
        val peer = synchronized(store) { store.users.values.first { it.phone == "13800000002" } }
        val conv = synchronized(store) { store.single(session.userId, peer.id) }
        // Posted before the activity is built, so the message already exists when search queries
        // for it.
        synchronized(store) { store.post(conv, peer.id, "text", o("text" to "季度预算表")) }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The "消息" tab title showing means the home page has composed.
        waitFor { "消息" in texts(decor) }

        // The search button beside the tab title, found by its click label.
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "搜索" }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The search field is the only node with a SetText action, so its appearance means the
        // search page is open.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        // SetText replaces the field's whole content, so each call starts a fresh query. The idle
        // afterwards lets the results recompose.
        fun type(text: String) {
            nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            idle()
        }

        // People are found by their pinyin and its initials too.
        type("wangwu")
        waitFor { "联系人" in texts(decor) && "王五" in texts(decor) }
        type("ls")
        // The initials "ls" must match "李四" and must drop "王五", which shows that the list is
        // filtered and not just left over from the previous query.
        waitFor { "李四" in texts(decor) && "王五" !in texts(decor) }
        type(peer.name)
        waitFor { "联系人" in texts(decor) && texts(decor).count { it == peer.name } >= 1 }

        // Only a message matches this term, so the "聊天记录" section must appear. Tapping the peer's
        // row opens the chat, and the full text shows there.
        type("预算")
        waitFor { "聊天记录" in texts(decor) }
        click(decor, peer.name)
        waitFor { texts(decor).any { it.contains("季度预算表") } }
    }
}
