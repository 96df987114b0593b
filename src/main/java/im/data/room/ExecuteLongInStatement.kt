/*
 * Runs a statement supplied by the caller once on a connection, binding the conversation id to
 * placeholder 1 and each numeric id to the placeholders after it, and returns nothing.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class ExecuteLongInStatement(
  private val sql: String,
  private val conversationId: Long,
  private val ids: List<Long>,
) : (SQLiteConnection) -> Unit {
  override fun invoke(_connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conversationId)
      _argIndex = 2
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // A single step runs the statement, and any rows it would yield are not read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
