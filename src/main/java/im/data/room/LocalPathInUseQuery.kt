/*
 * Answers with a single EXISTS query bound to a path and a row id to exclude, reading the one
 * result column as a Boolean.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class LocalPathInUseQuery(
  private val localPath: String,
  private val localId: Long,
) : (SQLiteConnection) -> Boolean {
  override fun invoke(_connection: SQLiteConnection): Boolean {
    // True when another message row references the same local file
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM message WHERE local_path = ? AND local_id != ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, localPath)
      _argIndex = 2
      _stmt.bindLong(_argIndex, localId)
      val _result: Boolean
      // EXISTS yields one row holding 0 or 1. For example, if rows 5 and 9 share a path, localId 5
      // gives true, while a path held only by row 5 gives false.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
