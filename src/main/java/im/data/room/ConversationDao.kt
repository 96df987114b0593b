/*
 * Data access to the `conversation` table.
 */
package im.data.room

interface ConversationDao {
    suspend fun all(): List<ConversationEntity>

    suspend fun get(cid: Long): ConversationEntity?

    suspend fun upsert(entity: ConversationEntity)
}
