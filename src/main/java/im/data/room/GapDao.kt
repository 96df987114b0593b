/*
 * Data access to `message_gap`: the seq ranges of a conversation not yet fetched, keyed by cid and
 * from_seq.
 */
package im.data.room

interface GapDao {
    suspend fun upsert(entity: GapEntity)

    suspend fun get(cid: Long, fromSeq: Long): GapEntity?

    suspend fun of(cid: Long): List<GapEntity>

    suspend fun delete(cid: Long, fromSeq: Long)

    suspend fun deleteUpTo(cid: Long, seq: Long)

    suspend fun deleteAfter(cid: Long, seq: Long)

    suspend fun capTo(cid: Long, seq: Long)
}
