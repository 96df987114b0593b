@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
/*
 * Captures the arguments of one CallGrid call so it can be replayed: each invoke casts the
 * composer it is given, forces the stored flags and calls CallGrid again with the same captured
 * values.
 */
package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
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
        val `$composer`: Composer = `p1` as Composer
        `p2` as Int
        // Setting bit 0 marks the call as forced, so CallGrid runs its body rather than skipping.
        val `$force`: Int = updateChangedFlags(`$changed` or 0x1)
        (::CallGrid as (CallManager, CallManager.Ui, Long, NameResolver, Composer, Int) -> Unit)(manager, ui, activeVideoCount, resolveName, `$composer`, `$force`)
        return Unit
    }
}
