/*
 * Composable-lambda object that draws one chip per entry of an assistant app block. classId
 * chooses the entries: reads for 0, writes otherwise.
 */
package im.app.ui.assistant

import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color
import coil3.util.LifecyclesKt
import im.app.ui.theme.ImColors
import im.core.presentation.AssistantAppsUi

class AppBlockSection(
    private val block: AssistantAppsUi.Block,
    private val colors: ImColors,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> when {
                (changed and 3) == 2 && composer.skipping -> { composer.skipToGroupEnd() }
                else -> for (read in block.reads) { LifecyclesKt.ToolChip_1wkBAMs(read, colors.fillQuiet, colors.text2, composer, 0) }
            }
            else -> when {
                (changed and 3) == 2 && composer.skipping -> { composer.skipToGroupEnd() }
                else -> for (item in block.writes) { LifecyclesKt.ToolChip_1wkBAMs(item.title, Color((if (item.danger) colors.danger else colors.accent).toULong()).copy(alpha = 0.1f).value.toLong(), if (item.danger) colors.danger else colors.accent, composer, 0) }
            }
        }
    }
}
