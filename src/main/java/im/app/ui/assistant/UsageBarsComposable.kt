/*
 * Recomposable wrapper that redraws UsageBars with its captured days, budget and change flags,
 * always setting the lowest flag bit and ignoring the flags it receives.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.core.protocol.AssistantUsageDay
import androidx.compose.runtime.Composer

private class UsageBarsComposable(
    private val days: List<AssistantUsageDay>,
    private val budget: Double,
    private val changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, flags: Int) {
        (::UsageBars as (List<AssistantUsageDay>, Double, Composer, Int) -> Unit)(days, budget, composer, updateChangedFlags(changed or 1))
    }
}
