/*
 * Opens and inspects local database files directly, without Room, using either SQLCipher or the
 * system SQLite depending on the key. openRaw picks the backend and wraps the handle in CipherRaw,
 * whose kind field every query, update and close uses to cast to the matching database class.
 * quickCheck uses a read-only raw handle to judge whether a file is usable. isCorruption
 * classifies errors, and backupOf and deleteWithSidecars handle the file paths around a database.
 */
package im.data.room

import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import android.database.Cursor

import im.core.model.ImLog

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

import net.zetetic.database.sqlcipher.SQLiteNotADatabaseException

object LocalDbCipher {

    /**
     * Set only after loadLibrary returns, so a failed load is attempted again on the next call.
     */
    @Volatile
    private var loaded = false

    /** sqlcipher 原生库只加载一次。 */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        System.loadLibrary("sqlcipher")
        loaded = true
    }

    /** 系统 SQLite 打开时的损坏回调:不做任何处理。 */
    private class ErrorHandler : DatabaseErrorHandler {
        override fun onCorruption(dbObj: SQLiteDatabase) {
        }
    }

    /**
     * Only builds the path, for example "chat.db" becomes "chat.db.bak"; no file is created.
     */
    fun backupOf(file: File) = File(file.path + ".bak")

    /** 连同 -wal / -shm / -journal 旁路文件一起删掉。 */
    fun deleteWithSidecars(file: File) {
        // The empty suffix removes the main file itself; File.delete reports failure by returning
        // false, so missing or undeletable files are skipped silently.
        for (suffix in listOf("", "-wal", "-shm", "-journal")) {
            File(file.path + suffix).delete()
        }
    }

    /** 沿 cause 链判定是否为库损坏或非数据库文件的错误。 */
    fun isCorruption(throwable: Throwable): Boolean {
        // Walks from the given throwable down through each cause and returns true at the first
        // match at any depth.
        var t: Throwable? = throwable
        while (t != null) {
            if (t is SQLiteDatabaseCorruptException || t is SQLiteNotADatabaseException) return true
            if (t is SQLiteException) {
                val msg = t.message.orEmpty()
                // Other SQLiteExceptions count as corruption only when their message contains one
                // of these substrings.
                if (msg.contains("code 26") || msg.contains("code 11") ||
                    msg.contains("not a database") || msg.contains("malformed")
                ) return true
            }
            t = t.cause
        }
        // Reached only when no throwable in the chain matched.
        return false
    }

    /** 判断文件是否以明文 SQLite 头开头;读取出错时视为否。 */
    val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
    /**
     * A file shorter than the header returns false without being opened. Otherwise exactly
     * header-size bytes are read and compared byte for byte.
     */
    fun isPlaintext(file: File): Boolean {
        return try {
            file.isFile && file.length() >= SQLITE_HEADER.size &&
                RandomAccessFile(file, "r").use { raf ->
                    val buf = ByteArray(SQLITE_HEADER.size)
                    raf.readFully(buf)
                    buf.contentEquals(SQLITE_HEADER)
                }
        } catch (_: Exception) {
            false
        }
    }

    /** 双后端原始句柄;kind:0=SQLCipher / 1=系统 SQLite。 */
    class CipherRaw(val db: Closeable, val kind: Int) : Closeable {
        /**
         * Any kind other than 0 is closed as a system SQLiteDatabase.
         */
        override fun close() {
            when (kind) {
                0 -> (db as net.zetetic.database.sqlcipher.SQLiteDatabase).close()
                else -> (db as SQLiteDatabase).close()
            }
        }

        /** 单值 long 查询;结果为空时返回 null。 */
        fun firstLong(sql: String): Long? =
            query(sql).use { c -> if (c.moveToFirst()) c.getLong(0) else null }

        /** quick_check 的首行结果;结果为空时返回 null。 */
        fun firstString(): String? =
            query("PRAGMA quick_check(1)").use { c -> if (c.moveToFirst()) c.getString(0) else null }

        /**
         * The caller owns the returned cursor and must close it; firstLong and firstString do this
         * with use.
         */
        fun query(sql: String): Cursor = when (kind) {
            0 -> (db as net.zetetic.database.sqlcipher.SQLiteDatabase).rawQuery(sql, emptyArray<String>())
            else -> (db as SQLiteDatabase).rawQuery(sql, null)
        }

        /** 把发送中的消息标记为发送失败并清零重试次数,返回受影响行数。 */
        fun updateDelete(): Int = when (kind) {
            // Both branches run the same statement, and the statement is closed after executing.
            0 -> (db as net.zetetic.database.sqlcipher.SQLiteDatabase)
                .compileStatement("UPDATE message SET send_status = 2, attempts = 0 WHERE send_status = 0")
                .use { it.executeUpdateDelete() }
            else -> (db as SQLiteDatabase)
                .compileStatement("UPDATE message SET send_status = 2, attempts = 0 WHERE send_status = 0")
                .use { it.executeUpdateDelete() }
        }
    }

    /** 返回 quick_check 为 "ok" 且能读到 user_version 时为 true;打开/读取出错或非 ok 时为 false。 */
    fun quickCheck(file: File, cipher: LocalDbKey.Cipher): Boolean {
        // A missing path returns false without being logged.
        if (!file.isFile) return false
        return try {
            openRaw(file, cipher, readOnly = true).use { raw ->
                raw.firstString() == "ok" && raw.firstLong("PRAGMA user_version") != null
            }
        } catch (e: Exception) {
            ImLog.sink.log('W', "LocalDbCipher", "quick_check failed on ${file.name}: ${e.message}", null)
            false
        }
    }

    /** 按 key 类型用系统 SQLite 或 SQLCipher 打开原始句柄,不经 Room。 */
    internal fun openRaw(
        file: File,
        key: LocalDbKey,
        readOnly: Boolean,
    ): CipherRaw = when (key) {
        // kind 1 makes every CipherRaw method take its system SQLite branch.
        is LocalDbKey.Plain -> CipherRaw(
            SQLiteDatabase.openDatabase(
                file.path, null,
                if (readOnly) SQLiteDatabase.OPEN_READONLY else SQLiteDatabase.OPEN_READWRITE,
                ErrorHandler(),
            ),
            kind = 1,
        )
        else -> {
            // Must run before any SQLCipher call so that the native library is present.
            ensureLoaded()
            // 文件仍是明文 SQLite 时以空 key 打开,否则使用 key 的字面值。
            val passphraseBytes = if (isPlaintext(file)) {
                ByteArray(0)
            } else (key as LocalDbKey.Cipher).literal
            // kind 0 routes CipherRaw operations to the SQLCipher database class.
            CipherRaw(
                net.zetetic.database.sqlcipher.SQLiteDatabase.openDatabase(
                    file.path,
                    passphraseBytes,
                    null,
                    if (readOnly) net.zetetic.database.sqlcipher.SQLiteDatabase.OPEN_READONLY
                    else net.zetetic.database.sqlcipher.SQLiteDatabase.OPEN_READWRITE,
                    { _, _ -> },
                    null,
                ),
                kind = 0,
            )
        }
    }
}
