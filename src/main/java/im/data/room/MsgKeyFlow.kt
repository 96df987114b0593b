/*
 * Converts each message id from the upstream state into a border message id of conversation cid,
 * queried afresh for every upstream value, including null.
 */
package im.data.room

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

class MsgKeyFlow(
    private val upstream: StateFlow<Long?>,
    private val database: RoomImDatabase,
    private val cid: Long,
    private val borderClass: Int,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect { mid ->
            collector.emit(
                when (borderClass) {
                    // borderClass 0 selects firstMid and any other value selects lastMid, both
                    // given -1 as the third argument.
                    0 -> database.firstMid(cid, mid, -1)
                    else -> database.lastMid(cid, mid, -1)
                },
            )
        }
    }
}
