/*
 * Composable-lambda object that draws the summaries for one assistant turn through
 * AskSummaries.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.assistant

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import im.core.protocol.AssistantTurn

internal class AskSummariesContent(
    private val turn: AssistantTurn,
    private val baseFlags: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            // The flags are baseFlags with bit 0 forced on before updateChangedFlags, so 6 becomes
            // 7 and 7 stays 7.
            0 -> { val u = updateChangedFlags(baseFlags or 1); (@Composable { AskSummaries(turn) } as (Composer, Int) -> Unit)(composer, u) }
            else -> { val u = updateChangedFlags(baseFlags or 1); (@Composable { AskSummaries(turn) } as (Composer, Int) -> Unit)(composer, u) }
        }
    }
}
