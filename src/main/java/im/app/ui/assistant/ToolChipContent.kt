/*
 * Composable-lambda object that draws one ToolChip from the captured text and two Long colors,
 * ignoring the incoming changed flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal class ToolChipContent(
    unused: Int,
    private val background: Long,
    private val textColor: Long,
    private val text: String,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) { val u = updateChangedFlags(1); (::ToolChip as (String, Color, Color, Composer, Int) -> Unit)(text, Color(background.toULong()), Color(textColor.toULong()), composer, u) }
}
