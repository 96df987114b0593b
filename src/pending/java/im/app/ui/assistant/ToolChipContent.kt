/*
 * Composable-lambda object that draws one ToolChip from the captured text and two Long colors,
 * ignoring the incoming changed flags.
 */
package im.app.ui.assistant

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import coil3.util.LifecyclesKt

class ToolChipContent(
    unused: Int,
    private val background: Long,
    private val textColor: Long,
    private val text: String,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) { val u = updateChangedFlags(1); LifecyclesKt.ToolChip_1wkBAMs(text, background, textColor, composer, u) }
}
