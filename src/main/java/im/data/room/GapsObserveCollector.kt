/*
 * Replaces each upstream change signal with the current late targets of one conversation before
 * passing them downstream.
 */
package im.data.room

import im.core.sync.LateTargets

class GapsObserveCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Any?>,
    private val targets: LateTargets<*>,
    private val cid: Long,
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The upstream value only signals a change; the targets are re-read for the conversation.
        (value as Number).toLong()
        collector.emit(targets.of(cid))
    }
}
