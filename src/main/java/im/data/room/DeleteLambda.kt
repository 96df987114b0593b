/*
 * Deletes rows by id from the favorite, drive and calendar tables, splitting the ids into batches
 * of at most the chunk size. Favorite and calendar deletes build their IN-list SQL by hand. They
 * bind each id into a prepared statement that runs on the DAO's database. Drive rows are passed to
 * a DAO method one batch at a time.
 */
package im.data.room

import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending

// Maximum number of ids bound in a single DELETE statement.
private const val MAX_QUERY_CHUNK_SIZE = 900

internal class DeleteLambda(
    private val eventIds: Collection<*>,
    private val database: RoomImDatabase,
) {
    suspend fun deleteFavorites() {
        // Duplicate ids are dropped before batching. For example, 2000 distinct ids become batches
        // of 900, 900 and 200, and each batch runs as one statement.
        eventIds.distinct().chunked(MAX_QUERY_CHUNK_SIZE).forEach { chunk ->
            val favoriteDao = database.favoriteDao
            val builder = StringBuilder()
            builder.append("DELETE FROM favorite WHERE favorite_id IN (")
            appendPlaceholders(builder, chunk.size)
            val sql = builder.append(")").toString()
            performSuspending((favoriteDao as FavoriteDao_Impl).__db, false, true) { connection ->
                val statement = connection.prepare(sql)
                try {
                    // Parameter indexes start at 1 and follow the order of the placeholders
                    // written into the SQL.
                    var index = 1
                    for (id in chunk) {
                        statement.bindLong(index, id as Long)
                        index++
                    }
                    statement.step()
                } finally {
                    // Closing in finally releases the statement even when binding or stepping
                    // throws.
                    statement.close()
                }
            }
        }
    }

    suspend fun deleteDriveTransfers() {
        eventIds.chunked(MAX_QUERY_CHUNK_SIZE).forEach { chunk ->
            database.driveDao.delete(chunk.map { it as String })
        }
    }

    suspend fun deleteCalendarEvents() {
        eventIds.distinct().chunked(MAX_QUERY_CHUNK_SIZE).forEach { chunk ->
            val calendarDao = database.calendarDao
            val builder = StringBuilder()
            builder.append("DELETE FROM calendar_event WHERE event_id IN (")
            appendPlaceholders(builder, chunk.size)
            val sql = builder.append(")").toString()
            performSuspending((calendarDao as CalendarDao_Impl).__db, false, true) { connection ->
                val statement = connection.prepare(sql)
                try {
                    var index = 1
                    for (id in chunk) {
                        statement.bindLong(index, id as Long)
                        index++
                    }
                    statement.step()
                } finally {
                    statement.close()
                }
            }
        }
    }
}
