/*
 * Invoked with a Composer, this calls TileVideo again with the captured manager and id. Its flags
 * are the captured value ORed with 1 and passed through updateChangedFlags; the
 * changed argument is not used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class CallActivityKtExternalSyntheticLambda32(
    private val manager: CallManager,
    private val id: Long,
    private val flags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val updateChangedFlags = updateChangedFlags(flags or 1)
        (::TileVideo as (CallManager, Long, Composer, Int) -> Unit)(manager, id, composer, updateChangedFlags)
    }
}
