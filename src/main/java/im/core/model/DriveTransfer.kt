/*
 * Holds one drive file transfer's identifiers, target, checksum, multipart and progress fields as
 * an immutable record; finished is computed from state alone.
 */
package im.core.model

/**
 * New records start at state 1 with parts stored as the text "[]"; createdAt and updatedAt have no
 * defaults, so callers must always supply both.
 */
data class DriveTransfer(
    val taskId: String,
    val direction: Int,
    val state: Int = 1,
    val localPath: String,
    val name: String,
    val size: Long,
    val parentId: Long = 0L,
    val onConflict: String = "",
    val holdId: Long = 0L,
    val sha256: String = "",
    val objectKey: String = "",
    val uploadId: String = "",
    val parts: String = "[]",
    val nodeId: Long = 0L,
    val versionId: Long = 0L,
    val doneBytes: Long = 0L,
    val errorCode: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
) {
    // state 5 marks a completed transfer
    val finished: Boolean get() = state == 5
}
