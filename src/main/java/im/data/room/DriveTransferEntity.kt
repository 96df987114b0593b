/*
 * Stores one drive transfer task per row, keyed by taskId, and copies it field for field into the
 * DriveTransfer model.
 */
package im.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import im.core.model.DriveTransfer

/**
 * Room names the table drive_transfer, and the key column is task_id. That is the name the DAO's
 * DELETE ... WHERE task_id IN query matches, so changing the ColumnInfo name would break that
 * delete.
 */
@Entity(tableName = "drive_transfer")
data class DriveTransferEntity(
    @PrimaryKey @ColumnInfo(name = "task_id") val taskId: String,
    val direction: Int,
    val state: Int,
    val localPath: String,
    val name: String,
    val size: Long,
    val parentId: Long,
    val onConflict: String,
    val holdId: Long,
    val sha256: String,
    val objectKey: String,
    val uploadId: String,
    val parts: String,
    val nodeId: Long,
    val versionId: Long,
    val doneBytes: Long,
    val errorCode: Int,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * Nothing is converted on the way out. Direction, state and errorCode reach the model as the
     * same raw Int codes, and parts, onConflict and sha256 stay the stored strings.
     */
    fun toModel(): DriveTransfer = DriveTransfer(
        taskId = taskId,
        direction = direction,
        state = state,
        localPath = localPath,
        name = name,
        size = size,
        parentId = parentId,
        onConflict = onConflict,
        holdId = holdId,
        sha256 = sha256,
        objectKey = objectKey,
        uploadId = uploadId,
        parts = parts,
        nodeId = nodeId,
        versionId = versionId,
        doneBytes = doneBytes,
        errorCode = errorCode,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

    companion object {
        fun fromModel(t: DriveTransfer) = DriveTransferEntity(
            t.taskId, t.direction, t.state, t.localPath, t.name, t.size, t.parentId, t.onConflict, t.holdId,
            t.sha256, t.objectKey, t.uploadId, t.parts, t.nodeId, t.versionId, t.doneBytes, t.errorCode,
            t.createdAt, t.updatedAt,
        )
    }
}
