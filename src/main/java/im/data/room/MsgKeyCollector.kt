/*
 * Maps each upstream emission for one cid to a new value for out. With signal 0 it emits the pair
 * of the global and per-cid message versions, and with any other signal it emits a
 * msgSeq-to-reactions map read from reactionDao.
 */
package im.data.room

import kotlinx.coroutines.flow.FlowCollector

private class MsgKeyCollector(
    private val out: FlowCollector<Any?>,
    private val db: RoomImDatabase,
    private val cid: Long,
    private val signal: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (signal == 0) {
            (value as Number).toLong()
            val newKey: Pair<Long, Long> =
                db.allMsgVersion to (db.cidMsgVersion[cid] ?: 0L)
            out.emit(newKey)
        } else {
            (value as Number).toLong()
            val rows = db.reactionDao.getByCid(cid)
            out.emit(rows.associate { it.msgSeq to it.toModel().reactions })
        }
    }
}
