/*
 * Replays one Controls call with its captured manager, ui and actions each time it is invoked,
 * passing on whatever composer arrives.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags


/** Restart lambda that forwards to (::Controls as (CallManager, CallManager.Ui, CallActions, Composer, Int) -> Unit)(manager, ui, actions, composer, changed). */
class ControlsLambda(
    private val manager: CallManager,
    private val ui: CallManager.Ui,
    private val actions: CallActions,
    private val `$changed`: Int,
    private val `$kind`: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(`p1`: Any?, `p2`: Any?): Any? {
        // A null composer passes this cast, but an object that is not a Composer throws
        // ClassCastException.
        val `$composer`: Composer? = `p1` as Composer?
        `p2` as Int
        val `$force`: Int = updateChangedFlags(`$changed` or 0x1)
        (::Controls as (CallManager, CallManager.Ui, CallActions, Composer, Int) -> Unit)(manager, ui, actions, `$composer`!!, `$force`)
        return Unit
    }
}
