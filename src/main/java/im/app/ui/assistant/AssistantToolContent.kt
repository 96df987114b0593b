/*
 * Composable-lambda object that draws a labelled block from a captured text and its nested
 * content.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.Composer

internal class AssistantToolContent(
    private val text: String,
    private val content: ComposableLambdaImpl,
    unused: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            // classId picks the target: 0 draws ToolGroup, and any other value draws
            // Stat, with the same text, content and recomputed flags.
            0 -> { val u = updateChangedFlags(55); (::ToolGroup as (String, Any, Composer, Int) -> Unit)(text, content, composer, u) }
            else -> { val u = updateChangedFlags(55); (::Stat as (String, Any, Composer, Int) -> Unit)(text, content, composer, u) }
        }
    }
}
