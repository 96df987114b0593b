/*
 * Opens an account's encrypted local database file directly, outside the normal database layer,
 * runs one update through that raw handle and always attempts to close it afterwards.
 */
package im.app

import im.core.model.ImLog
import im.data.room.LocalDbCipher

/**
 * Marks the pending messages in account [userId]'s local DB as failed, through a raw handle
 * opened directly from the database file. Returns null when the local DB key is unavailable or
 * the update fails, and 0 when the account has no local DB.
 */
internal suspend fun AppGraph.markPendingFailed(userId: Long): Int? {
    // The key is fetched before the file is checked, so a missing key yields null even when the
    // account has no database file.
    val dbKey = try {
        dbKeyOf(userId)
    } catch (_: LocalDbKeyUnavailableException) {
        ImLog.w("AppGraph", "identity $userId disabled: local db key unavailable, pending messages not marked")
        return null
    }
    // The file name combines serverHash and userId, so each server and account pair gets its own
    // file.
    val dbFile = context.getDatabasePath("im_${serverHash}_$userId.db")
    if (!dbFile.exists()) return 0
    var raw: LocalDbCipher.CipherRaw? = null
    return try {
        raw = LocalDbCipher.openRaw(dbFile, dbKey, false)
        raw.updateDelete()
    } catch (e: Exception) {
        ImLog.w("LocalDb", "cannot mark pending failed in ${dbFile.name}", e)
        null
    } finally {
        try {
            raw?.close()
        } catch (_: Exception) {
        }
    }
}
