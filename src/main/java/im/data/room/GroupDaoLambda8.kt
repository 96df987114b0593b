/*
 * Serves two unrelated jobs chosen by classId. first and second are group and user ids in one
 * case, and cid and seq in the other.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.room.util.getTotalChangedRows
import im.core.presentation.MessageReminder
import im.core.presentation.MessageReminders
import kotlin.jvm.internal.Ref
import java.io.Serializable

/**
 * classId 0: sets a member's nickname ([value] is the nickname) on a connection.
 * Otherwise: takes a reminder list and stores the matching due reminder in [value], a [Ref.ObjectRef].
 */
@Suppress("UNCHECKED_CAST")
fun GroupDaoLambda8(
  value: Serializable,
  first: Long,
  second: Long,
  classId: Int,
): (Any?) -> Any? = { input ->
  when (classId) {
    0 -> {
      val nickname = value as String
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("UPDATE group_member SET nickname = ? WHERE group_id = ? AND user_id = ?")
      try {
        statement.bindText(1, nickname)
        statement.bindLong(2, first)
        statement.bindLong(3, second)
        statement.step()
        getTotalChangedRows(_connection)
      } finally {
        statement.close()
      }
    }
    else -> {
      var list = input as List<MessageReminder>
      // The due window, worked through: with now = 1,000,000 ms, a reminder at 1,050,000 matches
      // because it falls within 1,060,000, while one at 1,070,000 does not. Reminders already past
      // also match.
      val currentTimeMillis = System.currentTimeMillis()
      // A reminder for this message that is due within the next minute
      val reminder = list.firstOrNull { it.cid == first && it.seq == second && it.at <= 60000L + currentTimeMillis }
      (value as Ref.ObjectRef<MessageReminder?>).element = reminder
      // The list is replaced only when a match was found. Otherwise the input list comes back
      // unchanged and element is set to null.
      if (reminder != null) {
        list = MessageReminders.remove(list, first, second)
      }
      list
    }
  }
}
