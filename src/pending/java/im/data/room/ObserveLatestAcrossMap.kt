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
    private val source: GroupsSource,
    private val cids: Collection<Long>,
    private val limit: Int
) : Flow<List<MessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<MessageEntity>>) {
        // A StateFlow gives its current value to a new collector at once and never completes, so
        // this emits a first list immediately and runs until cancelled.
        upstream.collect(ObserveLatestAcrossMapCollector(collector, source, cids, limit))
    }

}
