/*
 * Each collect subscribes to the source anew and routes its values through GapsObserveCollector,
 * so downstream receives targets, not signals.
 */
package im.data.room

import im.core.sync.LateTargets

class GapsObserveFlow(
    private val source: kotlinx.coroutines.flow.Flow<Any?>,
    private val targets: LateTargets<*>,
    private val cid: Long,
) : kotlinx.coroutines.flow.Flow<Any?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        source.collect(GapsObserveCollector(collector, targets, cid))
    }
}
