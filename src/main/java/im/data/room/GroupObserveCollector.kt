package im.data.room

import kotlinx.coroutines.flow.FlowCollector

/**
 * For each tick it reads the group when kind is 0 and its members otherwise, then emits that
 * result downstream in order.
 */
internal class GroupObserveCollector(
    private val downstream: FlowCollector<Any?>,
    private val groups: GroupQueries,
    private val groupId: Long,
    private val kind: Int,
) : FlowCollector<Long> {
    // The emitted value only signals a change; the data is read anew.
    override suspend fun emit(value: Long) {
        val result = if (kind == 0) groups.get(groupId) else groups.members(groupId)
        downstream.emit(result)
    }
}
