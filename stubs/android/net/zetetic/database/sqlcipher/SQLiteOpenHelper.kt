// Stand-in for SQLCipher's SQLiteOpenHelper (net.zetetic:sqlcipher-android): its native library cannot load under Robolectric, so the database is opened plain through the framework's SQLiteOpenHelper and the password is not applied.
package net.zetetic.database.sqlcipher

import android.content.Context
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import net.zetetic.database.DatabaseErrorHandler

abstract class SQLiteOpenHelper(
    context: Context?,
    name: String?,
    password: ByteArray?,
    factory: Any?,
    version: Int,
    minimumSupportedVersion: Int,
    errorHandler: DatabaseErrorHandler?,
    hook: Any?,
    enableWriteAheadLogging: Boolean,
) {
    @Volatile
    private var current: SQLiteDatabase? = null

    private fun wrap(db: android.database.sqlite.SQLiteDatabase): SQLiteDatabase =
        current?.takeIf { it.raw === db } ?: SQLiteDatabase(db).also { current = it }

    /**
     * minimumSupportedVersion is not passed on, so a file older than it goes through onUpgrade
     * instead of being deleted and recreated as in SQLCipher's helper.
     */
    private val framework = object : android.database.sqlite.SQLiteOpenHelper(
        context, name, null, version, { db -> errorHandler?.onCorruption(wrap(db), SQLiteDatabaseCorruptException()) },
    ) {
        override fun onConfigure(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onConfigure(wrap(db))

        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onCreate(wrap(db))

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(wrap(db), oldVersion, newVersion)

        override fun onDowngrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onDowngrade(wrap(db), oldVersion, newVersion)

        override fun onOpen(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onOpen(wrap(db))
    }

    init {
        framework.setWriteAheadLoggingEnabled(enableWriteAheadLogging)
    }

    val databaseName: String? get() = framework.databaseName

    fun setWriteAheadLoggingEnabled(enabled: Boolean) = framework.setWriteAheadLoggingEnabled(enabled)

    val writableDatabase: SQLiteDatabase get() = wrap(framework.writableDatabase)

    val readableDatabase: SQLiteDatabase get() = wrap(framework.readableDatabase)

    fun close() = framework.close()

    open fun onConfigure(db: SQLiteDatabase) {}

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    open fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw SQLiteException("Can't downgrade database from version $oldVersion to $newVersion")
    }

    open fun onOpen(db: SQLiteDatabase) {}
}
