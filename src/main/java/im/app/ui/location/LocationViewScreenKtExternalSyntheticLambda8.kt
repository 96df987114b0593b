/*
 * Keeps a place and a back callback so a composable can be called again later with the same
 * arguments and a new composer. The stored kind decides which of the two ApiKt composables gets
 * them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.location

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.core.presentation.Place

/* One class serves two call sites: kind 0 re-runs LocationViewScreen,
 * any other kind re-runs LocationViewOverlay. */
internal class LocationViewScreenKtExternalSyntheticLambda8(
    private val place: Place,
    private val onBack: () -> Unit,
    changed: Int,
    private val kind: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (kind) {
            0 -> {
                // Both branches pass the flag that updateChangedFlags returns for 1, not the
                // changed value the caller passed in.
                val updateChangedFlags = updateChangedFlags(1)
                (::LocationViewScreen as (Place, () -> Unit, Composer, Int) -> Unit)(place, onBack, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = updateChangedFlags(1)
                (::LocationViewOverlay as (Place, () -> Unit, Composer, Int) -> Unit)(place, onBack, composer, updateChangedFlags)
            }
        }
    }
}
