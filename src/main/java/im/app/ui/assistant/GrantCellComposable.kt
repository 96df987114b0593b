/*
 * Recomposable wrapper that redraws GrantCell with a captured label and value, using fixed change
 * flags instead of the ones it receives.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

private class GrantCellComposable(
    private val label: String,
    private val value: Double,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        (RowScope::GrantCell as (RowScope, String, Double, Composer, Int) -> Unit)(RowScopeInstance, label, value, composer, updateChangedFlags(55))
    }
}
