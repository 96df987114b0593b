/*
 * Keeps a place and a back callback so a composable can be called again later with the same
 * arguments and a new composer. The stored kind decides which of the two ApiKt composables gets
 * them.
 */
package im.app.ui.location

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import im.core.presentation.Place
import im.core.sync.ApiKt

/* One class serves two call sites: kind 0 re-runs LocationViewScreen,
 * any other kind re-runs LocationViewOverlay. */
class LocationViewScreenKtExternalSyntheticLambda8(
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
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                ApiKt.LocationViewScreen(place, onBack, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                ApiKt.LocationViewOverlay(place, onBack, composer, updateChangedFlags)
            }
        }
    }
}
