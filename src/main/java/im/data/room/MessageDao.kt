/*
 * Data access to the `message` table. The SQL of most reads sits in the query classes of this
 * package; MessageDao_Impl runs them on the database's connections.
 */
package im.data.room

interface MessageDao {
    /**
     * local_id is also what MsgKeyBorders.firstMid and lastMid order a conversation's messages by
     * when they find its first and last message.
     */
    suspend fun byLocalId(id: Long): MessageEntity?

    suspend fun bySeq(cid: Long, seq: Long): MessageEntity?

    suspend fun update(m: MessageEntity): Int

    suspend fun insert(m: MessageEntity): Long

    suspend fun upsert(m: MessageEntity): Long

    suspend fun latest(cid: Long, limit: Int): List<MessageEntity>

    suspend fun latestBackfill(cid: Long, limit: Int): List<MessageEntity>

    suspend fun messages(cid: Long, limit: Int): List<MessageEntity>

    suspend fun confirmedAfter(cid: Long, afterSeq: Long, limit: Int): List<MessageEntity>

    suspend fun newestBetween(cid: Long, afterSeq: Long, beforeSeq: Long, limit: Int): List<MessageEntity>

    /**
     * The caller supplies the SQL text along with the list of types; the other reads here take
     * only values.
     */
    suspend fun byTypes(cid: Long, sql: String, types: List<String>): List<MessageEntity>

    suspend fun getByCidAndMsgSeqs(cid: Long, seqs: List<Long>): List<MessageEntity>

    suspend fun getByCidAndClientMsgIds(cid: Long, clientMsgIds: List<String>): List<MessageEntity>

    suspend fun loadByCidAndClientMsgId(cid: Long, clientMsgId: String): MessageEntity?

    suspend fun pending(): List<MessageEntity>

    suspend fun seqsIn(cid: Long, fromSeq: Long, toSeq: Long): List<Long>

    suspend fun unsignedSeqs(cid: Long, afterSeq: Long, beforeSeq: Long): List<Long>

    /**
     * Returns an Int like update and deleteByLocalId, while unsignedSeqs above returns the seqs
     * themselves as a list.
     */
    suspend fun markSigSkipped(cid: Long, fromSeq: Long, toSeq: Long): Int

    suspend fun localPathInUse(localPath: String, localId: Long): Boolean

    suspend fun recentFiles(limit: Int): List<MessageEntity>

    suspend fun loadAllContentLike(pattern: String): List<MessageEntity>

    suspend fun deleteByLocalId(localId: Long): Int

    /**
     * deleteRange and deleteIndex take the same cid and seq pair as ReactionDao.deleteRange, which
     * works on the message_reaction rows of a conversation.
     */
    suspend fun deleteRange(cid: Long, seq: Long)

    suspend fun deleteIndex(cid: Long, seq: Long)
}
