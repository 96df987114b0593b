/*
 * Data access to `announcement`.
 */
package im.data.room

interface AnnouncementDao {
    suspend fun all(): List<AnnouncementEntity>

    /**
     * Looks up one announcement by id; the nullable result covers an id without a row.
     */
    suspend fun get(id: Long): AnnouncementEntity?

    suspend fun upsertRows(rows: List<AnnouncementEntity>)

    suspend fun clearRows()
}
