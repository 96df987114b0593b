/*
 * Holds the drive transfer queue's private helpers, which run a transfer's task by its taskId, run
 * one pump pass and hash local files through FileHash.
 */
package im.core.sync.drive

import im.core.model.DriveTransfer
import im.core.sync.FileHash
import java.io.File
import java.io.IOException

/** Queue of drive uploads and downloads. */
class DriveTransfers {
    /** The source of a transfer is gone. */
    class SourceGone(message: String?) : IOException(message)

    private suspend fun pumpTransfer(transfer: DriveTransfer) {
        runTask(transfer.taskId)
    }

    private suspend fun pumpOnce() {
        pump()
    }

    /** Raw hex-encoded SHA-256 of a local file. */
    private suspend fun hashFile(file: File): String = FileHash.sha256Hex(file)
}
