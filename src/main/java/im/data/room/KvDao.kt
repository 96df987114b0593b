/*
 * Data access to the `kv` table: one text value per text key.
 */
package im.data.room

interface KvDao {
    suspend fun upsert(kv: KvEntity)

    suspend fun insert(kv: KvEntity)

    suspend fun get(key: String): String?
}
