/*
 * Calls RoundButton again with the captured icon, text, color, tint and click handler. Its flags
 * are the captured changedFlags ORed with 1 and passed through
 * updateChangedFlags; the incoming changed value is not used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color

class CallActivityKtExternalSyntheticLambda33(
    private val icon: Int,
    private val text: String,
    private val color: Long,
    private val tint: Long,
    private val onClick: () -> Unit,
    private val changedFlags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val updateChangedFlags = updateChangedFlags(changedFlags or 1)
        (::RoundButton as (Int, String, Color, Color, () -> Unit, Composer, Int) -> Unit)(icon, text, Color(color.toULong()), Color(tint.toULong()), onClick, composer, updateChangedFlags)
    }
}
