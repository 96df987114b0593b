/*
 * Replays one of two button composables with captured arguments: icon, text, selected and enabled
 * states, a click handler and two flag values. The first flag value is ORed with 1 and passed
 * through updateChangedFlags, while extraFlags is passed through unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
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
        val updateChangedFlags = updateChangedFlags(changedFlags or 1)
        // kind 0 renders ToggleButton and any other value renders BottomButton from
        // im.app.meeting, which takes no enabled flag.
        when (kind) {
          0 ->
              (@androidx.compose.runtime.Composable { ToggleButton(icon, text, selected, enabled, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
          else ->
              (::BottomButton as (Int, String, Boolean, () -> Unit, Composer, Int) -> Unit)(
                  icon, text, selected, onClick, composer, updateChangedFlags)
        }
    }
}
