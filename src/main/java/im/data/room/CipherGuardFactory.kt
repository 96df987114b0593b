/*
 * Gives Room SQLCipher-backed open helpers, keyed by the password, that pass every lifecycle event
 * to Room's callback. Corruption is caught two ways: by the library's error handler, and by
 * SQLiteExceptions from writableDatabase that LocalDbCipher.isCorruption accepts. Both routes call
 * reportCorrupt, which logs, sets corruptSeen, writes a marker for the file and runs onCorrupt;
 * the original exception still propagates.
 */
package im.data.room

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import im.core.model.ImLog
import im.core.sync.corruptSeen
import im.core.sync.writeMarker
import java.io.File
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteOpenHelper

/**
 * SQLCipher 打开帮助类工厂：包装底层 `net.zetetic.database.sqlcipher.SQLiteOpenHelper`，
 * 打开库时遇到损坏或错密钥的 SQLiteException 经 [reportCorrupt] 上报后照常抛出。
 */
class CipherGuardFactory(
    val password: ByteArray,
    val onCorrupt: (String) -> Unit
) : SupportSQLiteOpenHelper.Factory {

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        // Runs first, so LocalDbCipher is ready before the SQLCipher helper below is constructed.
        LocalDbCipher.ensureLoaded()
        // This route reports the database's own path, while the writableDatabase route uses the
        // path derived from the configured name.
        val errorHandler = DatabaseErrorHandler { db, _ -> reportCorrupt(db.path, onCorrupt) }
        val callback = configuration.callback
        val version = callback.version
        val context = configuration.context
        val name = configuration.name
        // 生命周期回调全部转给 Room 的 callback
        val helper = object : SQLiteOpenHelper(context, name, password, null, version, 0, errorHandler, null, false) {
            override fun onConfigure(db: SQLiteDatabase) {
                callback.onConfigure(db)
            }

            override fun onCreate(db: SQLiteDatabase) {
                callback.onCreate(db)
            }

            override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                callback.onDowngrade(db, oldVersion, newVersion)
            }

            override fun onOpen(db: SQLiteDatabase) {
                callback.onOpen(db)
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                callback.onUpgrade(db, oldVersion, newVersion)
            }
        }
        // A null name means an in-memory database, so there is no path and no marker file;
        // reportCorrupt also skips the literal ":memory:".
        val path = if (name != null) context.getDatabasePath(name).path else null
        return object : SupportSQLiteOpenHelper {
            override val databaseName: String?
                get() = helper.databaseName

            override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
                helper.setWriteAheadLoggingEnabled(enabled)
            }

            override val writableDatabase: SupportSQLiteDatabase
                get() = try {
                    helper.writableDatabase
                } catch (e: SQLiteException) {
                    // Only errors judged to be corruption or a wrong key are reported, but every
                    // SQLiteException is rethrown unchanged, so Room still sees the failure.
                    if (LocalDbCipher.isCorruption(e)) {
                        reportCorrupt(path, onCorrupt)
                    }
                    throw e
                }

            /**
             * This getter is not wrapped, so an exception here bypasses the isCorruption check.
             */
            override val readableDatabase: SupportSQLiteDatabase
                get() = helper.readableDatabase

            override fun close() {
                helper.close()
            }
        }
    }

    companion object {
        @JvmStatic
        fun reportCorrupt(path: String?, onCorrupt: (String) -> Unit) {
            ImLog.sink.log('E', "LocalDb", "local db corrupt or wrong key: $path", null)  // 记录损坏/错密钥（含路径），先于标记落盘
            corruptSeen = true                             // 进程内即时标记
            if (path != null && path != ":memory:") {
                writeMarker(File(path), "corrupt")         // 落盘标记，跨重启保留
            }
            // A throwing callback is logged as a warning and swallowed, so it cannot replace the
            // exception that writableDatabase rethrows.
            try { onCorrupt("corrupt") } catch (e: Exception) { ImLog.sink.log('W', "LocalDb", "corrupt callback failed", e) }
        }
    }
}
