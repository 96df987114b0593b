/*
 * Re-queries the latest messages across the given conversation ids on every upstream value,
 * ignoring the value itself, and forwards each resulting list downstream.
 */
package im.data.room

import kotlinx.coroutines.flow.FlowCollector

class ObserveLatestAcrossMapCollector(
    private val downstream: FlowCollector<List<im.core.model.Message>>,
    private val source: GroupQueries,
    private val cids: Collection<Long>,
    private val limit: Int
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        downstream.emit(source.latestAcross(cids, limit))
    }

}
