/*
 * The corrupt-database marks: a flag for this process, and a marker file beside the database that
 * survives a restart, so the next open moves the file aside. countUnsent reads how many messages a
 * database still holds unsent before it is moved aside.
 */
package im.core.sync

import im.core.model.ImLog
import im.data.room.LocalDbCipher
import im.data.room.LocalDbFiles
import im.data.room.LocalDbKey
import java.io.File

/** Set once a corrupt or wrongly keyed local database was seen in this process. */
@Volatile
var corruptSeen = false

/** The marker file of [db]: "im_x_1.db" has "im_x_1.db.corrupt". */
fun markerOf(db: File) = File(db.path + ".corrupt")

/** Writes [reason] into the marker file of [db]; a failure is only logged. */
fun writeMarker(db: File, reason: String) {
    try {
        markerOf(db).writeText(reason)
    } catch (e: Exception) {
        ImLog.sink.log('W', "LocalDb", "cannot write marker for ${db.name}", e)
    }
}

/**
 * Counts the messages of [db] not yet sent, read with [cipher]; partial when the file does not
 * pass quick_check, null when it cannot be read at all.
 */
fun countUnsent(db: File, cipher: LocalDbKey.Cipher): LocalDbFiles.Unsent? = try {
    LocalDbCipher.openRaw(db, cipher, true).use { raw ->
        val count = raw.firstLong("SELECT COUNT(*) FROM message WHERE msg_seq = 0 AND send_status != 1") ?: 0L
        LocalDbFiles.Unsent(count.toInt(), raw.firstString() != "ok")
    }
} catch (e: Exception) {
    ImLog.sink.log('W', "LocalDb", "cannot count unsent in ${db.name}", e)
    null
}
