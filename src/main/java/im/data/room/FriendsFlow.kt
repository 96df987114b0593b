/*
 * Cold flow: every collect subscribes to the source anew and wraps the collector in a fresh
 * FriendsFlowCollector with the same targets and kind.
 */
package im.data.room

import im.core.sync.LateTargets
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each version tick of the source to friends (kind 0), requests (kind 1) or tenant links (otherwise).
class FriendsFlow(
    private val source: Flow<Long>,
    private val targets: LateTargets<*>,
    private val kind: Int,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(FriendsFlowCollector(collector, targets, this.kind))
    }
}
