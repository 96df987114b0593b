/*
 * Recomposable wrapper that redraws GrantCell with a captured label and value, using fixed change
 * flags instead of the ones it receives.
 */
package im.app.ui.assistant

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

private class GrantCellComposable(
    private val label: String,
    private val value: Double,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        GrantCell(label, value, composer, updateChangedFlags(55))
    }
}
