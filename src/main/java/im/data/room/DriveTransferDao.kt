/*
 * Data access to `drive_transfer`: the persisted drive upload and download queue.
 */
package im.data.room

interface DriveTransferDao {
    suspend fun get(taskId: String): DriveTransferEntity?

    suspend fun all(): List<DriveTransferEntity>

    suspend fun upsert(entity: DriveTransferEntity)

    suspend fun delete(taskIds: List<String>)
}
