/*
 * Merges a batch of server messages into the local database, matching by conversation id and
 * sequence. Messages that are already stored are skipped. An unsent local copy matched by client
 * message id is filled in with the server data.
 */
package im.core.presentation

import im.core.model.Message
import im.core.model.SendStatus
import im.data.room.RoomImDatabase

private class RenumberStep(
    private val payload: List<Message>,
    private val database: RoomImDatabase,
) {
    // Returns how many messages were inserted or merged into a pending local copy.
    suspend fun run(): Int {
        var moved = 0
        for (incoming in payload) {
            // Messages whose sequence is zero or negative are never stored here.
            if (incoming.msgSeq <= 0) {
                continue
            }
            // A message already stored under this sequence counts as a duplicate and is not
            // counted.
            if (database.messages.bySeq(incoming.cid, incoming.msgSeq) != null) {
                continue
            }
            val local = database.messages.byClientId(incoming.cid, incoming.clientMsgId)
            if (local == null) {
                database.messages.insert(incoming.copy(localId = 0L))
                moved++
            } else if (local.msgSeq == 0L) {
                val model = local
                // Keeps the local row's id and creation time, and its file path when the incoming
                // path is empty. The row is marked SENT.
                database.messages.update(
                    incoming.copy(
                        localId = model.localId,
                        localPath = incoming.localPath.ifEmpty { model.localPath },
                        createdAt = model.createdAt,
                        sendStatus = SendStatus.SENT,
                    ),
                )
                moved++
            }
        }
        return moved
    }
}
