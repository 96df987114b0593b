/*
 * Stores a badge count for one app, returning true when the update touched at least one row.
 */
package im.data.room

internal class SetBadgeLambda(
    private val database: RoomImDatabase,
    private val appId: Long,
    private val count: Int,
) {
    suspend fun invokeSuspend(): Boolean {
        return database.appDao.setBadge(appId, count) > 0
    }
}
