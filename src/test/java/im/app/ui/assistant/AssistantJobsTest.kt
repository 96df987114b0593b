/*
 * UI tests that start MainActivity under Robolectric against the shared TestServer, sign in, open
 * the assistant tab and work it through Compose semantics nodes. They cover asking a question,
 * opening an earlier session, changing a scheduled task's rule, editing and undoing a memory,
 * listing the tenant's apps and reading usage. Each test puts its data into the server store
 * through openAssistant's seed lambda before the activity is built. Controls are found by their
 * text, or for icon buttons that have no text, by their position in the title bar. Results are
 * checked either by waiting for text on screen or by polling the store under its lock.
 */
package im.app.ui.assistant

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import im.app.JobsTest
import im.app.MainActivity
import im.app.idle
import im.stub.server.Turn
import im.stub.server.now
import im.stub.server.o
import im.stub.server.obj
import im.stub.server.str
import java.time.LocalDate
import java.time.ZoneId
import im.app.TestServer
import im.app.click
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The assistant's jobs from the home page: ask, history, tasks, memories, apps and usage. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistantJobsTest : JobsTest() {
    @Test
    fun askTheAssistantAndReadTheAnswer() {
        lateinit var to: String
        val decor = openAssistant { me ->
            // A colleague's message waits unread.
            val peer = store.users.values.first { it.phone == "13800000002" && it.tenantId == store.users.getValue(me).tenantId }
            store.post(store.single(me, peer.id), peer.id, "text", o("text" to "周报今天交"))
            // to is the colleague the assistant should offer: among the first five tenant users
            // other than me, the first one that isn't the peer.
            to = store.tenantUsers(peer.tenantId).filter { it.id != me }.take(5).first { it.id != peer.id }.name
        }
        ask(decor, "我有多少未读消息?")
        // The stand-in looks the messages up (a step), streams their count, cites them and lists them in a file.
        waitFor { texts(decor).any { it.matches(Regex("你有 \\d+ 条未读消息。")) } }
        waitFor { "查看消息" in texts(decor) && "未读消息.txt" in texts(decor) && "赞" in texts(decor) }
        // Opening the sources row reveals the numbered citations, the first starting with [1].
        click(decor, texts(decor).first { it.startsWith("来源 ") })
        waitFor { texts(decor).any { it.startsWith("[1] ") } }
        // Asked to send a message without a name, it asks back whom to; answered, it goes on to offer the message to that colleague.
        ask(decor, "发消息给:周报收到")
        waitFor { "发给谁?" in texts(decor) }
        // Picking the colleague answers the follow-up question, and submitting lets the request go
        // on.
        tap(decor, to)
        tap(decor, "提交")
        // The skip option gone and the confirmation text present show that the assistant moved
        // from asking to offering the send.
        waitFor { "跳过" !in texts(decor) && "发送消息给 $to" in texts(decor) && texts(decor).any { "请确认发送给 $to。" in it } }
    }

    /** Types [text] into the question field and sends it. */
    private fun ask(decor: View, text: String) {
        // The first node with a SetText action is taken as the question field, and SetText
        // replaces its whole text.
        nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // The click waits until the field shows the new text, so the send button reads the typed
        // question.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == text } }
        click(decor, "发送")
    }

    /**
     * A getter, so every use reads whatever server TestServer holds at that moment.
     */
    private val store get() = TestServer.server.store

    /**
     * Pre-order list of the node and every descendant.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    /**
     * True when this node or any descendant has exactly t among its texts; a partial match doesn't
     * count.
     */
    private fun SemanticsNode.shows(t: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true || children.any { it.shows(t) }

    /** Signs in, lets [seed] add to the user's assistant data on the server, then opens the assistant tab. */
    private fun openAssistant(seed: (me: Long) -> Unit = {}): View {
        val session = signIn()
        // Seeding runs under the store's lock, like every other store access in these tests.
        synchronized(store) { seed(session.userId) }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "助手" in texts(decor) }
        click(decor, "助手")
        // The page counts as open once the title bar's three icon buttons can be found.
        waitFor { iconButtons(decor).size >= 3 }
        return decor
    }

    /** The title bar's icon buttons (no text of their own), left to right: history, new chat, more. */
    private fun iconButtons(decor: View): List<SemanticsNode> {
        // A button here is any clickable descendant, not the node itself, with no text anywhere in
        // its subtree.
        fun SemanticsNode.buttons() = all().drop(1).filter { b -> b.config.getOrNull(SemanticsActions.OnClick) != null && b.all().none { it.config.getOrNull(SemanticsProperties.Text) != null } }
        // Among nodes that show the assistant title and hold at least three such buttons, the one
        // with the smallest subtree wins. That picks the title bar over the whole screen, which
        // also contains it.
        val bar = nodes(decor).filter { it.shows("助手") && it.buttons().size >= 3 }
            .minByOrNull { it.all().size } ?: return emptyList()
        // Sorted by left edge, the last three are the title icons. Any other textless buttons
        // further left are dropped.
        return bar.buttons().sortedBy { it.boundsInRoot.left }.takeLast(3)
    }

    private fun press(node: SemanticsNode) {
        // Calls the click action directly, for controls that have no text to click them by.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks [text] once something clickable shows it. */
    private fun tap(decor: View, text: String) {
        // Waits until something clickable shows the text, not just any node, before clicking by
        // text.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(text) } }
        click(decor, text)
    }

    /** The "more" menu's entry [entry]. */
    private fun menu(decor: View, entry: String) {
        // The more button is the rightmost of the three title icons.
        press(iconButtons(decor).last())
        tap(decor, entry)
    }

    @Test
    fun anEarlierSessionOpensFromTheHistory() {
        val decor = openAssistant { me ->
            val sid = store.id()
            // A session and one finished turn are written straight into the store. The history
            // should list the session's title, and opening it should show the turn's answer.
            store.assistant.sessions[sid] = o("user" to me, "title" to "季度总结", "updated_at" to now(), "from_task" to false)
            val tid = store.id()
            store.assistant.turns[tid] = Turn(tid, sid, me, "季度总结怎么写", emptyList()).apply {
                state = "ok"; answer = "先列出本季度的数据"; final = answer
            }
        }
        press(iconButtons(decor).first())
        tap(decor, "季度总结")
        waitFor { "先列出本季度的数据" in texts(decor) }
    }

    @Test
    fun aTaskIsListedAndItsRuleChanged() {
        // Set inside the seed so the check below can look up the same task after the UI saves it.
        var id = 0L
        val decor = openAssistant { me ->
            id = store.id()
            store.assistant.tasks[id] = o("user" to me, "id" to id, "name" to "早报", "rule" to o("kind" to "daily", "time" to "09:00"),
                "rule_text" to "每天 09:00", "prompt" to "汇总昨天的消息", "enabled" to true, "next_at" to 0, "last_at" to 0,
                "last_state" to "", "last_note" to "", "last_session_id" to 0, "created_at" to now())
        }
        menu(decor, "定时任务")
        waitFor { "早报" in texts(decor) }
        tap(decor, "修改")
        tap(decor, "每周")
        tap(decor, "三")
        tap(decor, "保存")
        // Only the rule's kind is checked: saving through the UI should turn the daily rule into a
        // weekly one.
        waitFor { synchronized(store) { store.assistant.tasks.getValue(id).obj("rule")?.str("kind") == "weekly" } }
    }

    @Test
    fun aMemoryIsEditedAndTheEditUndoneFromTheChanges() {
        var id = 0L
        val decor = openAssistant { me ->
            id = store.id()
            store.assistant.memories[id] = o("user" to me, "kind" to "pref", "kind_name" to "偏好", "title" to "爱喝茶", "text" to "我爱喝乌龙茶",
                "pinned" to false, "source" to "user", "updated_at" to now())
        }
        menu(decor, "记忆")
        tap(decor, "爱喝茶")
        tap(decor, "修改")
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "我爱喝乌龙茶" } }
        // Looked up again after the wait: the editor's field is the node whose editable text holds
        // the memory's current text.
        nodes(decor).first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "我爱喝乌龙茶" }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("我爱喝红茶"))
        idle()
        tap(decor, "保存")
        // The store check shows that the edit reached the server before the test tries to undo it.
        waitFor { synchronized(store) { store.assistant.memories.getValue(id).str("text") == "我爱喝红茶" } }
        // The settings sheet leads to the recent changes, where the edit is undone.
        waitFor { "爱喝茶" in texts(decor) && "编辑记忆" !in texts(decor) }
        // The settings button is found by shape: a clickable node with no text anywhere inside it,
        // whose top is above 150, furthest to the right.
        nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.all().none { n -> n.config.getOrNull(SemanticsProperties.Text) != null } }
            .filter { it.boundsInRoot.top < 150f }.sortedBy { it.boundsInRoot.right }.last().let(::press)
        tap(decor, "最近改动")
        tap(decor, "撤销")
        // Undoing the change should restore the memory's original text on the server.
        waitFor { synchronized(store) { store.assistant.memories.getValue(id).str("text") == "我爱喝乌龙茶" } }
    }

    @Test
    fun theAssistantAppsListTheTenantsApps() {
        lateinit var name: String
        // name is the first app the store holds for the user's tenant; the page should show it
        // along with an entry to view it.
        val decor = openAssistant { me -> name = store.work.apps.values.first { it.tenantId == store.users.getValue(me).tenantId }.name }
        menu(decor, "助手应用")
        waitFor { name in texts(decor) && "查看$name" in texts(decor) }
    }

    @Test
    fun theUsagePageShowsThisMonthsCredits() {
        // Usage is keyed by the user and today's date in the system zone. The pair's first value,
        // 12.5, is what the page is expected to show as credits.
        val decor = openAssistant { me -> store.assistant.usage[me to LocalDate.now(ZoneId.systemDefault()).toString()] = 12.5 to 7 }
        menu(decor, "用量")
        waitFor { "共 12.5 积分" in texts(decor) }
    }
}
