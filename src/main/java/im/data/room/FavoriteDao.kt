/*
 * Data access to `favorite`.
 */
package im.data.room

interface FavoriteDao {
    suspend fun all(): List<FavoriteEntity>

    /**
     * The nullable result is how a missing favorite shows up; callers check it before use.
     */
    suspend fun get(id: Long): FavoriteEntity?

    suspend fun insertAll(rows: List<FavoriteEntity>)

    suspend fun clearAll()
}
