/*
 * Invoked with a Composer, this calls TileVideo again with the captured manager and id. Its flags
 * are the captured value ORed with 1 and passed through AnchoredGroupPath.updateChangedFlags; the
 * changed argument is not used.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer

class CallActivityKtExternalSyntheticLambda32(
    private val manager: CallManager,
    private val id: Long,
    private val flags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
        TileVideo(manager, id, composer, updateChangedFlags)
    }
}
