/*
 * Orders one send step after its predecessor; an exception from first or from awaiting prev
 * propagates, and block is skipped.
 */
package im.core.sync

import kotlinx.coroutines.Deferred

// Runs [first] if given, then waits for [prev] if given, and finally runs [block].
suspend fun sendChainLaunchJob(
    first: (suspend ()->Unit)?,
    prev: Deferred<*>?,
    block: suspend ()->Unit,
) {
    first?.invoke()
    prev?.await()
    block()
}
