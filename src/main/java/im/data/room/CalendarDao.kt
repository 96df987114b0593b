/*
 * Data access to `calendar_event`.
 */
package im.data.room

interface CalendarDao {
    suspend fun all(): List<CalendarEventEntity>

    /**
     * Looks up one calendar event by id; the nullable result covers an id without a row.
     */
    suspend fun get(id: Long): CalendarEventEntity?

    suspend fun upsertRows(rows: List<CalendarEventEntity>)

    suspend fun clearAll()
}
