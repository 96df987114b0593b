/*
 * Each collection subscribes to the upstream version state through a new ObserveUsersCollector, so
 * every version is mapped separately; since StateFlow never completes, collect suspends until
 * cancelled.
 */
package im.data.room

import im.core.sync.SendChain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

class ObserveUsersFlow(
    private val upstream: StateFlow<Long>,
    private val chain: SendChain,
    private val borderClass: Int,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ObserveUsersCollector(collector, chain, borderClass))
    }
}
