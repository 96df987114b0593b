/*
 * Replays one of two button composables with captured arguments: icon, text, selected and enabled
 * states, a click handler and two flag values. The first flag value is ORed with 1 and passed
 * through AnchoredGroupPath.updateChangedFlags, while extraFlags is passed through unchanged.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import im.app.meeting.BottomButton

class CallActivityKtExternalSyntheticLambda34(
    private val icon: Int,
    private val text: String,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val changedFlags: Int,
    private val extraFlags: Int,
    private val kind: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changedFlags or 1)
        // kind 0 renders ToggleButton and any other value renders BottomButton from
        // im.app.meeting; both get identical arguments, so their parameter lists must stay
        // aligned.
        when (kind) {
          0 ->
              ToggleButton(
                  icon, text, selected, enabled, onClick, composer, updateChangedFlags, extraFlags)
          else ->
              BottomButton(
                  icon, text, selected, enabled, onClick, composer, updateChangedFlags, extraFlags)
        }
    }
}
