/*
 * Yields block's result only after prev completes; if prev failed, await rethrows and block is
 * skipped.
 */
package im.core.sync

import kotlinx.coroutines.Deferred

// Waits for [prev] if given, then returns what [block] yields.
suspend fun sendChainRunJob(
    prev: Deferred<*>?,
    block: suspend ()->Any?,
): Any? {
    prev?.await()
    return block()
}
