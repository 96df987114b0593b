/*
 * Data access to `message_reaction`: one JSON list of reactions per message.
 */
package im.data.room

interface ReactionDao {
    suspend fun get(cid: Long, msgSeq: Long): ReactionEntity?

    suspend fun getByCid(cid: Long): List<ReactionEntity>

    suspend fun upsertReactions(rows: List<ReactionEntity>)

    suspend fun clearMessageReactions(cid: Long, msgSeqs: List<Long>)

    suspend fun deleteRange(cid: Long, msgSeq: Long)

    suspend fun clear(cid: Long)
}
