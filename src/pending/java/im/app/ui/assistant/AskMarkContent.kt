/*
 * Composable-lambda object that draws AskMark with the two captured flags. Its changed flags are
 * baseFlags with bit 0 set, so 4 becomes 5.
 */
package im.app.ui.assistant

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.sqlite.SQLite

class AskMarkContent(
    private val baseFlags: Int,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) { SQLite.AskMark(updateChangedFlags(baseFlags or 1), composer, firstFlag, secondFlag) }
}
