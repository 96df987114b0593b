/*
 * Composable-lambda object that draws one chip per entry of an assistant app block. classId
 * chooses the entries: reads for 0, writes otherwise.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.Composer
import im.app.ui.theme.ImColors
import im.core.presentation.AssistantAppsUi

internal class AppBlockSection(
    private val block: AssistantAppsUi.Block,
    private val colors: ImColors,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    private val toolChip = ::ToolChip as (String, Color, Color, Composer, Int) -> Unit

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> when {
                (changed and 3) == 2 && composer.skipping -> { composer.skipToGroupEnd() }
                else -> for (read in block.reads) { toolChip(read as String, colors.fillQuiet, colors.text2, composer, 0) }
            }
            else -> when {
                (changed and 3) == 2 && composer.skipping -> { composer.skipToGroupEnd() }
                else -> for (w in block.writes) { val item = w as AssistantAppsUi.Write; toolChip(item.title, (if (item.danger) colors.danger else colors.accent).copy(alpha = 0.1f), if (item.danger) colors.danger else colors.accent, composer, 0) }
            }
        }
    }
}
