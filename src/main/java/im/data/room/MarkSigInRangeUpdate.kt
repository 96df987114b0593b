/*
 * Runs one bulk UPDATE on a connection over a conversation's messages in an inclusive seq range
 * and returns the count reported by getTotalChangedRows.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getTotalChangedRows

internal class MarkSigInRangeUpdate(
  private val conversationId: Long,
  private val lower: Long,
  private val upper: Long,
) : (SQLiteConnection) -> Int {
  override fun invoke(_connection: SQLiteConnection): Int {
    // Sets sig to "-" on messages in the range that have an empty sig
    val _sql: String =
        "UPDATE message SET sig = ? WHERE cid = ? AND msg_seq > 0 AND msg_seq BETWEEN ? AND ? AND sig = ''"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // BETWEEN includes both ends: lower 10 and upper 12 touch seqs 10, 11 and 12, and a second
      // run skips them because their sig is no longer blank.
      _stmt.bindText(_argIndex, "-")
      _argIndex = 2
      _stmt.bindLong(_argIndex, conversationId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, lower)
      _argIndex = 4
      _stmt.bindLong(_argIndex, upper)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
