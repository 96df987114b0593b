/*
 * Returns every positive seq stored for a conversation between lower and upper, both ends
 * included, with no ORDER BY and no cap.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class SeqsInRangeQuery(
  private val conversationId: Long,
  private val lower: Long,
  private val upper: Long,
) : (SQLiteConnection) -> List<Long> {
  override fun invoke(_connection: SQLiteConnection): List<Long> {
    // msg_seq > 0 drops non-positive seqs even when lower is below 1, so lower -5 and upper 3
    // yield at most 1, 2 and 3.
    val _sql: String =
        "SELECT msg_seq FROM message WHERE cid = ? AND msg_seq > 0 AND msg_seq BETWEEN ? AND ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conversationId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, lower)
      _argIndex = 3
      _stmt.bindLong(_argIndex, upper)
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
