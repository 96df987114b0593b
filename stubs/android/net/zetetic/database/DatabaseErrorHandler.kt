// Stand-in for SQLCipher's DatabaseErrorHandler (net.zetetic:sqlcipher-android), whose native library cannot load under Robolectric.
package net.zetetic.database

import android.database.sqlite.SQLiteException
import net.zetetic.database.sqlcipher.SQLiteDatabase

fun interface DatabaseErrorHandler {
    fun onCorruption(dbObj: SQLiteDatabase, exception: SQLiteException)
}
