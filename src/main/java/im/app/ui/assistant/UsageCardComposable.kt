/*
 * Recomposable wrapper around one usage value: kind 0 redraws TodayCard, any other kind redraws
 * UsageBody, each with the lowest change bit set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.core.protocol.AssistantUsage
import androidx.compose.runtime.Composer

private class UsageCardComposable(
    private val usage: AssistantUsage,
    private val kind: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (kind) {
            0 -> (::TodayCard as (AssistantUsage, Composer, Int) -> Unit)(usage, composer, updateChangedFlags(1))
            else -> (::UsageBody as (AssistantUsage, Composer, Int) -> Unit)(usage, composer, updateChangedFlags(1))
        }
    }
}
