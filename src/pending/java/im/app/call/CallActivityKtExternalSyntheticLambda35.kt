/*
 * Renders one captured label with one of four text composables chosen by kind. Every branch takes
 * the captured flags, ORs in 1, and passes the result through
 * AnchoredGroupPath.updateChangedFlags; the changed argument of invoke is not used.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import im.app.ui.contacts.SectionHeader
import im.app.ui.media.StatusText
import kotlin.text.BandTitle

class CallActivityKtExternalSyntheticLambda35(
    private val label: String,
    private val flags: Int,
    private val kind: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // kind 0 selects ControlLabel, 1 selects SectionHeader, 2 selects StatusText, and any
        // other value falls back to BandTitle.
        when (kind) {
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                ControlLabel(label, composer, updateChangedFlags)
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                SectionHeader(label, composer, updateChangedFlags)
            }
            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                StatusText(label, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                BandTitle(label, composer, updateChangedFlags)
            }
        }
    }
}
