/*
 * Runs a per-account background loop that checks about once a minute whether a local backup is
 * due, and writes and verifies one when it is. start launches the loop on the supplied scope, and
 * each pass calls tick. tick reads the foreground and migration state, the last backup time from
 * the key-value store, the last write time and the free disk space, and stops at the first gate
 * that fails. Only a verified export replaces the previous backup, and only then are the timestamp
 * and the force flag updated.
 */
package im.app

import im.core.model.ImLog
import im.core.presentation.LocalBackupPolicy
import im.data.room.LocalDbCipher
import im.data.room.LocalDbKey
import im.data.room.RoomImDatabase

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Periodic local backups of one account's SQLCipher database.
 *
 * Backups are written by exporting through a fresh SQLCipher connection (`ATTACH ... KEY` +
 * `sqlcipher_export`) keyed with the same key as the live db, and every copy is verified before it
 * replaces the previous one.
 */
internal class LocalBackups(
    private val account: AccountSession,
    private val room: RoomImDatabase,
    private val file: File,
    private val key: LocalDbKey.Cipher,
    private val scope: CoroutineScope,
    @Volatile private var force: Boolean,
) {
    /**
     * Each call launches another independent loop on scope, and that loop runs until the scope is
     * cancelled.
     */
    fun start() {
        scope.launch {
            // The first check waits 20 s. Later checks start 60 s after the previous pass ends, so
            // a slow export pushes the next check back.
            delay(20_000)
            while (true) {
                try {
                    tick()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling scope ends the loop; any other
                    // failure is logged and the loop continues.
                    throw e
                } catch (e: Exception) {
                    ImLog.sink.log('W', "LocalBackups", "backup check failed", e)
                }
                delay(60_000)
            }
        }
    }

    /** tick runs the cheap policy gate (day window, write quiet, 1:2 space); due ⇒ the export itself on
     *  IO. Success persists `local_backup_at`. */
    private suspend fun tick() {
        // A closed account, or one whose database was reported corrupt, is never backed up.
        if (account.isClosed() || account.corruptReported.get()) return
        val app = account.appContext as? ImApplication ?: return
        val kv = room.kv
        val last = kv.get("local_backup_at")?.toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        val lastWrite = room.lastWriteAt
        val fg = app.foreground.value
        val migrating = account.migrating.value
        val freeBytes = file.parentFile?.usableSpace ?: 0L
        val dbBytes = file.length()
        val decision =
            when {
                !fg -> LocalBackupPolicy.Decision.BACKGROUND
                migrating -> LocalBackupPolicy.Decision.MIGRATING
                // Within 24 h of the last backup the pass stops unless force is set. For example,
                // a backup 3 600 000 ms ago lies in the range and gives NOT_DUE. If the clock was
                // set back, now - last is negative, falls outside the range, and lets the backup
                // run.
                !force && last > 0L && now - last in 0L until 86_400_000L -> LocalBackupPolicy.Decision.NOT_DUE
                // A write within the last 30 s marks the database as busy.
                lastWrite > 0L && now - lastWrite < 30_000L -> LocalBackupPolicy.Decision.BUSY
                // Free space must be at least twice the database size; a 100 MB database with 150
                // MB free gives LOW_SPACE.
                freeBytes < dbBytes * 2 -> LocalBackupPolicy.Decision.LOW_SPACE
                else -> LocalBackupPolicy.Decision.RUN
            }
        if (decision != LocalBackupPolicy.Decision.RUN) return
        val written =
            withContext(Dispatchers.IO) {
                val backup = LocalDbCipher.backupOf(file)
                val tmp = File("${backup.path}.tmp")
                // A temporary copy left by an interrupted earlier run is removed first.
                LocalDbCipher.deleteWithSidecars(tmp)
                try {
                    LocalDbCipher.ensureLoaded()
                    // The source is attached with its own key: empty for a plaintext db, else the raw key literal.
                    val srcKey =
                        if (LocalDbCipher.isPlaintext(file)) "''"
                        else "\"" + String(key.literal, Charsets.US_ASCII) + "\""
                    // The new file is keyed with the live key, so the backup opens with the same
                    // key as the database.
                    val version =
                        SQLiteDatabase.openOrCreateDatabase(tmp.path, key.literal, null, DatabaseErrorHandler { _, _ -> }, null)
                            .use { db ->
                                db.rawExecSQL("ATTACH DATABASE ? AS src KEY $srcKey", file.path)
                                // The source schema version is read before the export and set on
                                // the copy afterwards, so the check below can compare the two.
                                val v = db.rawQuery("PRAGMA src.user_version", arrayOf<String>()).use {
                                    it.moveToFirst()
                                    it.getLong(0)
                                }
                                db.rawQuery("SELECT sqlcipher_export('main', 'src')", arrayOf<String>()).use {
                                    it.moveToFirst()
                                }
                                db.rawExecSQL("PRAGMA main.user_version = $v")
                                db.rawExecSQL("DETACH DATABASE src")
                                v
                            }
                    // Only the main file is renamed into place, so any journal left beside the
                    // temporary copy is removed here.
                    File("${tmp.path}-journal").delete()
                    // The copy replaces the previous backup only if it opens and carries the source's version.
                    if (LocalDbCipher.quickCheck(tmp, key)) {
                        val copied =
                            try {
                                // Any failure to open or read the copy counts as a copy that does
                                // not verify.
                                LocalDbCipher.openRaw(tmp, key, true).use { it.firstLong("PRAGMA user_version") }
                            } catch (e: Exception) {
                                null
                            }
                        if (copied != null && copied == version) {
                            // If the rename fails, the temporary copy is discarded, the previous
                            // backup is left as it was, and the pass reports failure.
                            if (!tmp.renameTo(backup)) {
                                LocalDbCipher.deleteWithSidecars(tmp)
                                return@withContext false
                            }
                            return@withContext true
                        }
                    }
                    ImLog.sink.log('W', "LocalDbCipher", "backup copy does not verify: ${file.name}", null)
                    LocalDbCipher.deleteWithSidecars(tmp)
                    false
                } catch (e: Exception) {
                    ImLog.sink.log('W', "LocalDbCipher", "backup failed: ${file.name}", e)
                    LocalDbCipher.deleteWithSidecars(tmp)
                    false
                }
            }
        // The timestamp is stored only after a successful write while the account is still open. A
        // failed or skipped write leaves it unchanged, so a later pass tries again.
        if (!written || account.isClosed()) return
        kv.put("local_backup_at", System.currentTimeMillis().toString())
        // force is cleared only here, so a forced backup is retried on every pass until one
        // succeeds.
        force = false
        ImLog.sink.log('I', "LocalBackups", "local backup done: ${file.name}", null)
    }

}
