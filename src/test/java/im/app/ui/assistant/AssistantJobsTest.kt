package im.app.ui.assistant

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import im.app.MainActivity
import im.app.TestKeyStore
import im.app.TestServer
import im.app.click
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The assistant's jobs from the home page: ask and read the streamed answer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistantJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestKeyStore.install()
            TestServer.server
        }
    }

    @Test
    fun askTheAssistantAndReadTheAnswer() {
        signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The tab shows once the page blocks allow "assistant", as the stand-in's seed does.
        waitFor { "助手" in texts(decor) }
        click(decor, "助手")
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("12*3"))
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "12*3" } }
        click(decor, "发送")
        // The stand-in works arithmetic out and streams "12*3 = 36".
        waitFor(20_000) { texts(decor).any { "= 36" in it } }
    }
}
