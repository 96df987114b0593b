/*
 * Lists up to 500 positive seqs of a conversation that lie strictly between lower and upper and
 * have a blank sig, highest first.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class UnsignedSeqsExclusiveQuery(
  private val conversationId: Long,
  private val lower: Long,
  private val upper: Long,
) : (SQLiteConnection) -> List<Long> {
  override fun invoke(_connection: SQLiteConnection): List<Long> {
    val _sql: String =
        "SELECT msg_seq FROM message WHERE cid = ? AND msg_seq > 0 AND msg_seq > ? AND msg_seq < ? AND sig = '' ORDER BY msg_seq DESC LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conversationId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, lower)
      _argIndex = 3
      _stmt.bindLong(_argIndex, upper)
      _argIndex = 4
      // The cap is fixed at 500. Both bounds are exclusive, so lower 10 and upper 15 can match
      // only seqs 11 to 14, unlike the inclusive SeqsInRangeQuery.
      _stmt.bindLong(_argIndex, 500)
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
