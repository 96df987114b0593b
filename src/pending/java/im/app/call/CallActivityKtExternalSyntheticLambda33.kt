/*
 * Calls RoundButton again with the captured icon, text, color, tint and click handler. Its flags
 * are the captured changedFlags ORed with 1 and passed through
 * AnchoredGroupPath.updateChangedFlags; the incoming changed value is not used.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer

class CallActivityKtExternalSyntheticLambda33(
    private val icon: Int,
    private val text: String,
    private val color: Long,
    private val tint: Long,
    private val onClick: () -> Unit,
    private val changedFlags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changedFlags or 1)
        RoundButton(icon, text, color, tint, onClick, composer, updateChangedFlags)
    }
}
