/*
 * After a one-second delay, copies and clears the pending acks under the lock, then fires one
 * MSG_ACK per conversation with its recorded sequence.
 */
package im.core.sync

import im.core.protocol.MsgAck
import im.core.protocol.encodeJson
import kotlinx.coroutines.delay

internal suspend fun SyncEngine.flushPendingAcks() {
        delay(1000L)
        val batch = synchronized(lock) { val b = pendingAcks.toMap(); pendingAcks.clear(); b }
        for ((cid, seq) in batch) {
            connection.fire("MSG_ACK", encodeJson(MsgAck.serializer(), MsgAck(cid, seq)))
        }
    }
