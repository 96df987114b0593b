/*
 * Caches a loaded value per version and reloads under a mutex only when a caller asks for a newer
 * version. The users cache keeps a map of user models and uses the org log of changed ids to
 * refresh only those rows. When the log cannot account for every version in between, it reloads
 * all users instead.
 */
package im.data.room

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class `RoomImDatabase$PerVersion`<T>(
    private val load: suspend () -> T,
) {
    private val mutex = Mutex()
    private var value: T? = null
    /**
     * -1 marks nothing loaded yet, so any request for version 0 or higher triggers the first load.
     */
    private var version = -1L

    // Reloads only when asked for a newer version than the cached one.
    suspend fun get(version: Long): T = mutex.withLock {
        if (version <= this.version) {
            @Suppress("UNCHECKED_CAST")
            value as T
        } else {
            // If load throws, value and version stay as they were, so the next call tries again.
            val loaded = load()
            value = loaded
            this.version = version
            loaded
        }
    }
}

class `RoomImDatabase$UsersCache`(
    private val database: RoomImDatabase,
) {
    private val mutex = Mutex()
    private var map: Map<Long, UserModel>? = null
    private var version = -1L

    suspend fun get(syncVersion: Long): Map<Long, UserModel> {
        return mutex.withLock {
            val currentMap = map
            if (currentMap != null && syncVersion <= version) {
                return@withLock currentMap
            }

            // Collect the ids changed since the cached version; null when the log has gaps
            val changedIds = synchronized(database.orgLog) {
                val changed = database.orgLog.subMap(version, false, syncVersion, true)
                // The incremental path needs one non-null log entry for each version after the
                // cached one. For example, cached 5 and requested 8 needs entries 6, 7 and 8, so 3
                // entries must equal 8 - 5.
                val ids = if (currentMap != null && version >= 0L &&
                    changed.size.toLong() == syncVersion - version &&
                    changed.values.all { it != null }
                ) {
                    HashSet<Long>().apply { changed.values.forEach { addAll(it!!) } }
                } else {
                    null
                }
                // Log entries up to syncVersion are dropped on both paths.
                database.orgLog.headMap(syncVersion, true).clear()
                ids
            }

            val merged: Map<Long, UserModel> = if (changedIds == null) {
                database.orgDao.allUsers().associate { it.userId to it.toModel() }
            } else {
                // Only ids that the query returns are overwritten, and ids with no row keep their
                // old models.
                val updated = HashMap(currentMap!!)
                val fresh = ArrayList<UserEntity>()
                // Query in chunks to stay below SQLite's bind parameter limit
                for (chunk in changedIds.chunked(900)) {
                    fresh.addAll(database.orgDao.users(chunk))
                }
                for (entity in fresh) {
                    updated[entity.userId] = entity.toModel()
                }
                updated
            }

            map = merged
            version = syncVersion

            merged
        }
    }
}
