/*
 * Replays one Controls call with its captured manager, ui and actions each time it is invoked,
 * passing on whatever composer arrives.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Restart lambda that forwards to Controls(manager, ui, actions, composer, changed). */
class ControlsLambda(
    private val manager: CallManager,
    private val ui: CallManager.Ui,
    private val actions: CallActions,
    private val `$changed`: Int,
    private val `$kind`: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(`p1`: Any?, `p2`: Any?): Any? {
        // A null composer passes this cast, but an object that is not a ComposerImpl throws
        // ClassCastException.
        val `$composer`: ComposerImpl? = `p1` as ComposerImpl?
        `p2` as Int
        val `$force`: Int = AnchoredGroupPath.updateChangedFlags(`$changed` or 0x1)
        Controls(manager, ui, actions, `$composer`, `$force`)
        return Unit
    }
}
