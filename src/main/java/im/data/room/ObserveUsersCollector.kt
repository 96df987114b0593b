/*
 * ObserveUsersFlow calls this collector once for every version it receives, and the collector
 * forwards exactly one result downstream per value.
 */
package im.data.room

import im.core.sync.SendChain
import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream value to the users of that version (0) or to the departments (otherwise).
class ObserveUsersCollector(
    private val downstream: FlowCollector<Any?>,
    private val chain: SendChain,
    private val borderClass: Int,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        when (borderClass) {
            // The cast throws ClassCastException unless chain.scope is a PerVersion; the
            // departments branch ignores value.
            0 -> downstream.emit((chain.scope as RoomImDatabase.UsersCache).get(value))
            else -> downstream.emit(chain.departments())
        }
    }
}
