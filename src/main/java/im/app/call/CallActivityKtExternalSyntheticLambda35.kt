/*
 * Renders one captured label with one of four text composables chosen by kind. Every branch takes
 * the captured flags, ORs in 1, and passes the result through
 * updateChangedFlags; the changed argument of invoke is not used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.ui.contacts.SectionHeader
import im.app.ui.media.StatusText
import im.app.ui.meeting.BandTitle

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
                val updateChangedFlags = updateChangedFlags(flags or 1)
                (::ControlLabel as (String, Composer, Int) -> Unit)(label, composer, updateChangedFlags)
            }
            1 -> {
                val updateChangedFlags = updateChangedFlags(flags or 1)
                val header: @Composable (String) -> Unit = ::SectionHeader
                (header as (String, Composer, Int) -> Unit)(label, composer, updateChangedFlags)
            }
            2 -> {
                val updateChangedFlags = updateChangedFlags(flags or 1)
                (::StatusText as (String, Composer, Int) -> Unit)(label, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = updateChangedFlags(flags or 1)
                (::BandTitle as (String, Composer, Int) -> Unit)(label, composer, updateChangedFlags)
            }
        }
    }
}
