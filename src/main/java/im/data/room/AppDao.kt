/*
 * Data access to `app`: the workbench apps.
 */
package im.data.room

interface AppDao {
    suspend fun all(): List<AppEntity>

    suspend fun get(id: Long): AppEntity?

    suspend fun setBadge(appId: Long, badge: Int): Int

    suspend fun deleteAll()

    suspend fun insertAll(rows: List<AppEntity>)
}
