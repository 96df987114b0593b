/*
 * Composable-lambda object that draws a labelled block from a captured text and its nested
 * content.
 */
package im.app.ui.assistant

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import coil3.util.LifecyclesKt

class AssistantToolContent(
    private val text: String,
    private val content: ComposableLambdaImpl,
    unused: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            // classId picks the target: 0 draws ToolGroup, and any other value draws
            // AssistantUsageScreenKt.Stat, with the same text, content and recomputed flags.
            0 -> { val u = updateChangedFlags(55); LifecyclesKt.ToolGroup(text, content, composer, u) }
            else -> { val u = updateChangedFlags(55); AssistantUsageScreenKt.Stat(text, content, composer, u) }
        }
    }
}
