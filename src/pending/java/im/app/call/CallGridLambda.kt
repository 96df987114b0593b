/*
 * Captures the arguments of one CallGrid call so it can be replayed: each invoke casts the
 * composer it is given, forces the stored flags and calls CallGrid again with the same captured
 * values.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import im.core.presentation.NameResolver

/** Restart lambda that forwards to CallGrid(manager, ui, activeVideoCount, resolveName, composer, changed). */
class CallGridLambda(
    private val manager: CallManager,
    private val ui: CallManager.Ui,
    private val activeVideoCount: Long,
    private val resolveName: NameResolver,
    private val `$changed`: Int,
    private val `$kind`: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(`p1`: Any?, `p2`: Any?): Any? {
        val `$composer`: ComposerImpl? = `p1` as ComposerImpl?
        `p2` as Int
        // Setting bit 0 marks the call as forced, so CallGrid runs its body rather than skipping.
        val `$force`: Int = AnchoredGroupPath.updateChangedFlags(`$changed` or 0x1)
        CallGrid(manager, ui, activeVideoCount, resolveName, `$composer`, `$force`)
        return Unit
    }
}
