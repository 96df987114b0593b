/*
 * Turns a change signal into a stream of fresh group reads: every tick from the StateFlow goes to
 * a GroupObserveCollector, which queries GroupQueries and forwards the result.
 */
package im.data.room

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

/**
 * Re-reads the group ([kind] 0) or its member list (any other [kind]) from [groups] each time
 * [source] emits, and passes the result on.
 */
internal class GroupObserveFlow(
    private val source: StateFlow<Long>,
    private val groups: GroupQueries,
    private val groupId: Long,
    private val kind: Int,
) : Flow<Any?> {
    /**
     * Each collector gets its own subscription, and since source is a StateFlow this collect never
     * completes on its own.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(
            GroupObserveCollector(collector, groups, groupId, kind),
        )
    }
}
