/*
 * Reads the group table into a map and empties the favorite and calendar tables, each with a
 * single DAO call.
 */
package im.data.room

internal class ClearLambda(
    private val database: RoomImDatabase,
) {
    // Reads all stored groups, keyed by group id.
    suspend fun getGroups(): Map<Long, Any> {
        val entities = database.groupDao.all()
        // If two entities share a group id, the later one wins in the map.
        return entities.associate { entity -> entity.groupId to entity.toModel() }
    }

    suspend fun clearFavorites() {
        database.favoriteDao.clearAll()
    }

    suspend fun clearCalendar() {
        database.calendarDao.clearAll()
    }
}
