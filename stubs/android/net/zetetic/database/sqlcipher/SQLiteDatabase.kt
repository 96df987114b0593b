// Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:sqlcipher-android): its native library cannot load under Robolectric, so files are opened plain on the framework SQLite and keys are not applied; ATTACH ... KEY attaches the file plain and sqlcipher_export copies schema and rows.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase
import net.zetetic.database.DatabaseErrorHandler

class SQLiteDatabase(val raw: android.database.sqlite.SQLiteDatabase) : SupportSQLiteDatabase by FrameworkSQLiteDatabase(raw) {

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor {
        // Any other sqlcipher_export call reaches framework SQLite, which has no such function.
        val export = Regex("SELECT sqlcipher_export\\('(\\w+)', '(\\w+)'\\)").matchEntire(sql.trim())
            ?: return raw.rawQuery(sql, selectionArgs)
        export(export.groupValues[1], export.groupValues[2])
        return raw.rawQuery("SELECT 1", null)
    }

    fun rawExecSQL(sql: String, vararg args: Any?) {
        // Cuts from the first whitespace-bounded KEY to the end of any statement, so the key is
        // dropped rather than applied.
        raw.execSQL(sql.replace(Regex("\\s+KEY\\s+.*$", RegexOption.IGNORE_CASE), ""), args)
    }

    private fun export(to: String, from: String) {
        val objects = raw.rawQuery(
            "SELECT type, name, sql FROM $from.sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' " +
                "AND name != 'android_metadata' ORDER BY CASE type WHEN 'table' THEN 0 ELSE 1 END",
            null,
        ).use { c -> buildList { while (c.moveToNext()) add(Triple(c.getString(0), c.getString(1), c.getString(2))) } }
        for ((type, name, ddl) in objects) {
            // Unqualified names are created in main, the export target here.
            raw.execSQL(ddl)
            if (type == "table") raw.execSQL("INSERT INTO $to.\"$name\" SELECT * FROM $from.\"$name\"")
        }
    }

    companion object {
        const val OPEN_READWRITE = 0x00000000
        const val OPEN_READONLY = 0x00000001

        /**
         * A wrong or missing password never raises SQLiteNotADatabaseException here, unlike
         * SQLCipher on an encrypted file.
         */
        @JvmStatic
        fun openDatabase(
            path: String,
            password: ByteArray?,
            factory: Any?,
            flags: Int,
            errorHandler: DatabaseErrorHandler?,
            hook: Any?,
        ): SQLiteDatabase = SQLiteDatabase(
            android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags) { db ->
                errorHandler?.onCorruption(SQLiteDatabase(db), SQLiteDatabaseCorruptException())
            },
        )

        @JvmStatic
        fun openOrCreateDatabase(
            path: String,
            password: ByteArray?,
            factory: Any?,
            errorHandler: DatabaseErrorHandler?,
            hook: Any?,
        ): SQLiteDatabase = openDatabase(
            path, password, factory,
            android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY or OPEN_READWRITE, errorHandler, hook,
        )
    }
}
