/*
 * Turns each value of a StateFlow into a fresh latestAcross query result by wrapping the caller's
 * collector with the query's cids and limit.
 */
package im.data.room

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

public class ObserveLatestAcrossMap(
    private val upstream: StateFlow<Long>,
    private val source: GroupQueries,
    private val cids: Collection<Long>,
    private val limit: Int
) : Flow<List<im.core.model.Message>> {
    override suspend fun collect(collector: FlowCollector<List<im.core.model.Message>>) {
        // A StateFlow gives its current value to a new collector at once and never completes, so
        // this emits a first list immediately and runs until cancelled.
        upstream.collect(ObserveLatestAcrossMapCollector(collector, source, cids, limit))
    }

}
