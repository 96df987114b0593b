/*
 * Builds a callback that rewrites the nickname, role and muted_until of one group member in a
 * single statement.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.room.util.getTotalChangedRows

/** Updates one group member and yields the number of changed rows. */
fun GroupDaoLambda6(
  nickname: String,
  role: Int,
  mutedUntil: Long,
  groupId: Long,
  userId: Long,
): (SQLiteConnection) -> Any? = { _connection ->
  val statement = _connection.prepare("UPDATE group_member SET nickname = ?, role = ?, muted_until = ? WHERE group_id = ? AND user_id = ?")
  try {
    statement.bindText(1, nickname)
    statement.bindLong(2, role.toLong())
    statement.bindLong(3, mutedUntil)
    statement.bindLong(4, groupId)
    statement.bindLong(5, userId)
    statement.step()
    // Read after step and before the finally block closes the statement; this count is the
    // callback's return value.
    getTotalChangedRows(_connection)
  } finally {
    statement.close()
  }
}
