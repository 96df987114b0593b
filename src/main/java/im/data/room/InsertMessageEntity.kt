/*
 * Inserts one message on a given connection and reports the outcome as a row id. It binds through
 * the DAO's insert adapter onto a statement this class prepares and closes itself.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getTotalChangedRows

internal class InsertMessageEntity(
  private val dao: MessageDao_Impl,
  private val entity: MessageEntity,
) : (SQLiteConnection) -> Long {
  override fun invoke(_connection: SQLiteConnection): Long {
    // Must list columns in the order the adapter's bind uses, or values would land in the wrong
    // columns.
    val _sql: String = "INSERT OR ABORT INTO `message` (`local_id`,`cid`,`msg_seq`,`msg_id`,`client_msg_id`,`sender_id`,`msg_type`,`content`,`mention_ids`,`reply_to_seq`,`status`,`send_status`,`attempts`,`upload_state`,`local_path`,`error_code`,`ts`,`created_at`,`local_flags`,`transcript`,`sig`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    _stmt.use {
      dao.__insertAdapterOfMessageEntity.bind(_stmt, entity)
      _stmt.step()
    }
    // -1 when nothing was inserted, else the new row id
    val _result: Long
    if (getTotalChangedRows(_connection) == 0) {
      _result = -1
    } else {
      // last_insert_rowid() reads the id from this same connection, so it reflects the insert just
      // stepped above.
      val _rowIdStmt: SQLiteStatement = _connection.prepare("SELECT last_insert_rowid()")
      _result = _rowIdStmt.use {
        _rowIdStmt.step()
        _rowIdStmt.getLong(0)
      }
    }
    return _result
  }
}
