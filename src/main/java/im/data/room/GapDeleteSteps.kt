/*
 * Each step forwards a conversation id and seq to one dao call; the steps share no state, so
 * callers set their order.
 */
package im.data.room

/**
 * Small gap, message and reaction mutation steps run against the database's daos.
 */
object GapDeleteSteps {
  suspend fun deleteGaps(database: RoomImDatabase, cid: Long, fromSeq: Long) =
      database.gapDao.delete(cid, fromSeq)

  suspend fun deleteGapsThenRecords(database: RoomImDatabase, cid: Long, fromSeq: Long) {
    database.gapDao.deleteUpTo(cid, fromSeq)
    // This call takes the seq first, then the conversation id.
    database.gapDao.deleteAfter(cid, fromSeq)
  }

  suspend fun deleteMessages(database: RoomImDatabase, cid: Long, fromSeq: Long) =
      database.messageDao.deleteRange(cid, fromSeq)

  suspend fun deleteMessagesByIndex(database: RoomImDatabase, cid: Long, fromSeq: Long) =
      database.messageDao.deleteIndex(cid, fromSeq)

  /** Rewrites the message at the given seq; returns false when there is none. */
  suspend fun markSeqDone(database: RoomImDatabase, cid: Long, fromSeq: Long): Boolean {
    val existing = database.messageDao.bySeq(cid, fromSeq) ?: return false
    // A row with status 1 becomes status 2 with body "{}" and sig "-"; a status 3 row keeps its
    // body.
    if (existing.status != 3) {
      database.messageDao.update(existing.copy(content = "{}", status = 2, sig = "-"))
    } else if (existing.sig != "-") {
      database.messageDao.update(existing.copy(sig = "-"))
    }
    // True means a row existed, even when nothing was updated.
    return true
  }

  /** Deletes the reactions for the given range. */
  suspend fun deleteReactions(database: RoomImDatabase, cid: Long, fromSeq: Long) =
      database.reactionDao.deleteRange(cid, fromSeq)
}
