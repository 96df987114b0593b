package im.app.ui.workbench

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import im.app.MainActivity
import im.app.TestKeyStore
import im.app.TestServer
import im.app.app
import im.app.click
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.core.jsapi.JsRequest
import im.core.jsapi.JsResult
import im.app.ui.container.ContainerController
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The workbench part's jobs from the home page: the workbench tab, a mini app, announcements, the calendar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkbenchJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }

    private val store get() = TestServer.server.store

    private fun type(decor: View, index: Int, text: String) {
        val fields = nodes(decor).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    @Test
    fun workbenchTabListsAppsAndOpensOneInTheContainer() {
        signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "工作台" in texts(decor) }
        click(decor, "工作台")
        // The stand-in's seed gives the tenant a banner page block and one app, 审批; the calendar
        // and meeting cards are always there.
        waitFor { texts(decor).containsAll(listOf("欢迎来到工作台", "审批", "日程", "会议")) }
        click(decor, "审批")
        // The container checks the app's visibility, gets an auth code and shows the app under its name.
        waitFor { "日程" !in texts(decor) && "审批" in texts(decor) }
    }

    @Test
    fun theBridgeAnswersEnvUserInfoAndRejectsAnUnknownApi() {
        val session = signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val appId = synchronized(store) { store.work.apps.values.first { it.name == "审批" }.id }
        val graph = app().graph
        val controller = ContainerController(appId, "", activity, graph, session, session.scope, null)
        val app = runBlocking { session.apps.ensureVisible(appId) }!!
        val env = runBlocking { controller.handle(app, JsRequest("1", "getEnv", buildJsonObject { })) }
        assertTrue(env is JsResult.Ok)
        val unknown = runBlocking { controller.handle(app, JsRequest("2", "noSuchApi", buildJsonObject { put("x", 1) })) }
        assertEquals(1000, (unknown as JsResult.Err).code)
    }

    @Test
    fun anAnnouncementIsReadAndAcknowledged() {
        val session = signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "公告" in texts(decor) }
        click(decor, "公告")
        waitFor { "欢迎使用" in texts(decor) }
        click(decor, "欢迎使用")
        waitFor { "这是组织的第一条公告。" in texts(decor) }
        click(decor, "我知道了")
        val id = synchronized(store) { store.work.announcements.values.first { it.title == "欢迎使用" }.id }
        waitFor { synchronized(store) { store.work.announcements[id]!!.ackedAt.containsKey(session.userId) } }
    }

    @Test
    fun aNewCalendarEventIsSavedAndShown() {
        val session = signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "工作台" in texts(decor) }
        click(decor, "工作台")
        waitFor { "新建" in texts(decor) }
        click(decor, "新建")
        waitFor { "新建日程" in texts(decor) }
        type(decor, 0, "周会")
        click(decor, "完成")
        // Saved on the server as the user's event, then shown in its detail page.
        waitFor { synchronized(store) { store.work.events.values.any { it.title == "周会" && it.organizerId == session.userId } } }
        waitFor { "周会" in texts(decor) }
    }
}
