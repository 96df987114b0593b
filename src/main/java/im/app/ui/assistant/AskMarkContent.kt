/*
 * Composable-lambda object that draws AskMark with the two captured flags. Its changed flags are
 * baseFlags with bit 0 set, so 4 becomes 5.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.assistant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

internal class AskMarkContent(
    private val baseFlags: Int,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) { (@Composable { AskMark(firstFlag, secondFlag) } as (Composer, Int) -> Unit)(composer, updateChangedFlags(baseFlags or 1)) }
}
