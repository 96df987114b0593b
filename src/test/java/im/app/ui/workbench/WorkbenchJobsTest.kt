package im.app.ui.workbench

import im.app.MainActivity
import im.app.TestKeyStore
import im.app.TestServer
import im.app.app
import im.app.click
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
    fun anAnnouncementIsOpenedAndRead() {
        val session = signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "公告" in texts(decor) }
        click(decor, "公告")
        waitFor { "欢迎使用" in texts(decor) }
        click(decor, "欢迎使用")
        waitFor { "这是组织的第一条公告。" in texts(decor) }
        // A level-1 announcement has no 我知道了 (only force alerts, level 2, are acknowledged): opening it reads it.
        val id = synchronized(store) { store.work.announcements.values.first { it.title == "欢迎使用" }.id }
        waitFor { synchronized(store) { store.work.announcements[id]!!.readAt.containsKey(session.userId) } }
    }
}
