// Stand-in for SQLCipher's SQLiteNotADatabaseException (net.zetetic:sqlcipher-android): thrown for a file that is no database, or one opened with the wrong key.
package net.zetetic.database.sqlcipher

import android.database.sqlite.SQLiteException

open class SQLiteNotADatabaseException(message: String? = null) : SQLiteException(message)
