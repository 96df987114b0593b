/*
 * Dispatches on classId to one of thirteen small callbacks that share the two Long arguments first
 * and second. Most cast input to a SQLiteConnection, prepare one statement, bind first and second,
 * step once and close the statement in a finally block, so it is released even when binding or
 * stepping throws. The rest work on a reminder list or a Message. The caller must pass an input of
 * the type the chosen case casts to, or the cast throws ClassCastException.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.presentation.MessageReminder
import im.core.presentation.MessageReminders

/**
 * Builds the callback selected by [classId]; most of them run a statement on a connection,
 * case 1 works on a reminder list and case 2 tests a message.
 */
@Suppress("UNCHECKED_CAST")
fun GapDaoLambda(
  classId: Int,
  first: Long,
  second: Long,
): (Any?) -> Any? = { input ->
  when (classId) {
    // Looks up one gap by conversation and start, with first as cid and second as from_seq. Column
    // indexes are resolved by name before the first step.
    0 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("SELECT * FROM message_gap WHERE cid = ? AND from_seq = ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        val cidIndex = getColumnIndexOrThrow(statement, "cid")
        val fromSeqIndex = getColumnIndexOrThrow(statement, "from_seq")
        val toSeqIndex = getColumnIndexOrThrow(statement, "to_seq")
        val canFillIndex = getColumnIndexOrThrow(statement, "can_fill")
        // Only the first row is read; when nothing matches, the callback returns null instead of
        // throwing.
        if (statement.step()) {
          val cid = statement.getLong(cidIndex)
          val fromSeq = statement.getLong(fromSeqIndex)
          val toSeq = statement.getLong(toSeqIndex)
          val canFill = statement.getLong(canFillIndex).toInt()
          GapEntity(cid, fromSeq, canFill, toSeq)
        } else {
          null
        }
      } finally {
        statement.close()
      }
    }
    // Hands the list and both keys to MessageReminders.remove and returns whatever that call
    // yields.
    1 -> {
      val list = input as List<MessageReminder>
      MessageReminders.remove(list, first, second)
    }
    2 -> {
      // A normal message from another sender, newer than the given sequence
      val message = input as Message
      // first is a sequence bound and second a sender id. The sequence test is strict, so a
      // message at exactly seq first is rejected.
      message.msgSeq > first && message.senderId != second && message.status == MessageStatus.NORMAL
    }
    // Trims gaps so that none extends past first; here second is the cid, and first is bound
    // twice, as the new to_seq and as the threshold. With first = 100, a gap 90..120 becomes
    // 90..100, while 90..100 and 40..60 are left as they are.
    3 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("UPDATE message_gap SET to_seq = ? WHERE cid = ? AND to_seq > ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        statement.bindLong(3, first)
        statement.step()
      } finally {
        statement.close()
      }
      Unit
    }
    // Drops every gap in conversation first whose start lies strictly after second; a gap starting
    // exactly at second stays.
    4 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("DELETE FROM message_gap WHERE cid = ? AND from_seq > ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        statement.step()
      } finally {
        statement.close()
      }
      Unit
    }
    // Deletes at most the one gap keyed by cid first and start second; no match deletes nothing
    // and raises no error.
    5 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("DELETE FROM message_gap WHERE cid = ? AND from_seq = ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        statement.step()
      } finally {
        statement.close()
      }
      Unit
    }
    // Drops gaps that end at or before second. With second = 50, gaps 10..50 and 20..30 go, while
    // 40..60 stays because it ends after 50.
    6 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("DELETE FROM message_gap WHERE cid = ? AND to_seq <= ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        statement.step()
      } finally {
        statement.close()
      }
      Unit
    }
    // first is the sync time written to members_synced_at and second the group_id; an unknown
    // group updates no row.
    7 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("UPDATE group_info SET members_synced_at = ? WHERE group_id = ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        statement.step()
      } finally {
        statement.close()
      }
      Unit
    }
    // Deletes messages of conversation first up to and including seq second. It then returns the
    // count getTotalChangedRows reads from the same connection before the statement is closed.
    8 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("DELETE FROM message WHERE cid = ? AND msg_seq <= ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        statement.step()
        getTotalChangedRows(_connection)
      } finally {
        statement.close()
      }
    }
    9 -> {
      val _connection = input as SQLiteConnection
      // Because of the msg_seq > 0 term, a second of zero or below never matches, so the callback
      // returns null for it.
      val statement = _connection.prepare("SELECT * FROM message WHERE cid = ? AND msg_seq = ? AND msg_seq > 0 LIMIT 1")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        val localIdIndex = getColumnIndexOrThrow(statement, "local_id")
        val cidIndex = getColumnIndexOrThrow(statement, "cid")
        val msgSeqIndex = getColumnIndexOrThrow(statement, "msg_seq")
        val msgIdIndex = getColumnIndexOrThrow(statement, "msg_id")
        val clientMsgIdIndex = getColumnIndexOrThrow(statement, "client_msg_id")
        val senderIdIndex = getColumnIndexOrThrow(statement, "sender_id")
        val msgTypeIndex = getColumnIndexOrThrow(statement, "msg_type")
        val contentIndex = getColumnIndexOrThrow(statement, "content")
        val mentionIdsIndex = getColumnIndexOrThrow(statement, "mention_ids")
        val replyToSeqIndex = getColumnIndexOrThrow(statement, "reply_to_seq")
        val statusIndex = getColumnIndexOrThrow(statement, "status")
        val sendStatusIndex = getColumnIndexOrThrow(statement, "send_status")
        val attemptsIndex = getColumnIndexOrThrow(statement, "attempts")
        val uploadStateIndex = getColumnIndexOrThrow(statement, "upload_state")
        val localPathIndex = getColumnIndexOrThrow(statement, "local_path")
        val errorCodeIndex = getColumnIndexOrThrow(statement, "error_code")
        val tsIndex = getColumnIndexOrThrow(statement, "ts")
        val createdAtIndex = getColumnIndexOrThrow(statement, "created_at")
        val localFlagsIndex = getColumnIndexOrThrow(statement, "local_flags")
        val transcriptIndex = getColumnIndexOrThrow(statement, "transcript")
        val sigIndex = getColumnIndexOrThrow(statement, "sig")
        if (statement.step()) {
          val localId = statement.getLong(localIdIndex)
          val cid = statement.getLong(cidIndex)
          val msgSeq = statement.getLong(msgSeqIndex)
          val msgId = statement.getLong(msgIdIndex)
          val clientMsgId = statement.getText(clientMsgIdIndex)
          val senderId = statement.getLong(senderIdIndex)
          val msgType = statement.getText(msgTypeIndex)
          val content = statement.getText(contentIndex)
          val mentionIds = statement.getText(mentionIdsIndex)
          val replyToSeq = statement.getLong(replyToSeqIndex)
          val status = statement.getLong(statusIndex).toInt()
          val sendStatus = statement.getLong(sendStatusIndex).toInt()
          val attempts = statement.getLong(attemptsIndex).toInt()
          val uploadState = statement.getLong(uploadStateIndex).toInt()
          val localPath = statement.getText(localPathIndex)
          val errorCode = statement.getLong(errorCodeIndex).toInt()
          val ts = statement.getLong(tsIndex)
          val createdAt = statement.getLong(createdAtIndex)
          val localFlags = statement.getLong(localFlagsIndex).toInt()
          // transcript is the only column tested for NULL here; every other column is read
          // directly.
          val transcript = if (statement.isNull(transcriptIndex)) null else statement.getText(transcriptIndex)
          val sig = statement.getText(sigIndex)
          MessageEntity(localId, cid, msgSeq, msgId, clientMsgId, senderId, msgType, content, mentionIds, replyToSeq,
              status, sendStatus, attempts, uploadState, localPath, errorCode, ts, createdAt, localFlags, transcript, sig)
        } else {
          null
        }
      } finally {
        statement.close()
      }
    }
    // Deletes messages after seq second in conversation first. The extra msg_seq > 0 term keeps
    // rows with zero or negative seq even when second is negative: with second = -1, only seq 1
    // and above are removed.
    10 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("DELETE FROM message WHERE cid = ? AND msg_seq > 0 AND msg_seq > ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        statement.step()
        getTotalChangedRows(_connection)
      } finally {
        statement.close()
      }
    }
    // Reads the reaction row for one message, with first as cid and second as msg_seq, and returns
    // null when there is none.
    11 -> {
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("SELECT * FROM message_reaction WHERE cid = ? AND msg_seq = ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        val cidIndex = getColumnIndexOrThrow(statement, "cid")
        val msgSeqIndex = getColumnIndexOrThrow(statement, "msg_seq")
        val reactionsIndex = getColumnIndexOrThrow(statement, "reactions")
        val updatedAtIndex = getColumnIndexOrThrow(statement, "updated_at")
        if (statement.step()) {
          val cid = statement.getLong(cidIndex)
          val msgSeq = statement.getLong(msgSeqIndex)
          val reactions = statement.getText(reactionsIndex)
          val updatedAt = statement.getLong(updatedAtIndex)
          ReactionEntity(cid, msgSeq, updatedAt, reactions)
        } else {
          null
        }
      } finally {
        statement.close()
      }
    }
    else -> {
      // Any classId not matched above, negative ones included, lands here and prunes reactions at
      // or below seq second in conversation first.
      val _connection = input as SQLiteConnection
      val statement = _connection.prepare("DELETE FROM message_reaction WHERE cid = ? AND msg_seq <= ?")
      try {
        statement.bindLong(1, first)
        statement.bindLong(2, second)
        statement.step()
      } finally {
        statement.close()
      }
      Unit
    }
  }
}
