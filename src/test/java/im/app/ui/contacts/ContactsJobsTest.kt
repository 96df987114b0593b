package im.app.ui.contacts

import im.app.MainActivity
import im.app.TestKeyStore
import im.app.TestServer
import im.app.click
import im.app.signIn
import im.app.texts
import im.app.waitFor
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The contacts part's jobs from the home page: the contacts list, and my groups. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }

    @Test
    fun contactsTabListsFriendsAndOpensMyGroups() {
        signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "通讯录" in texts(decor) }
        click(decor, "通讯录")
        // 张三 is friends with 李四 and 王五 in the stand-in's seed.
        waitFor { texts(decor).containsAll(listOf("李四", "王五")) }
        click(decor, "我的群组")
        waitFor { "项目组" in texts(decor) }
    }
}
