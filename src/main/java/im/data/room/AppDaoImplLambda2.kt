/*
 * Runs one of four parameterized statements against the connection it is invoked with, chosen by
 * classId: a badge update on app, or one of three bounded reads of message rows for a single cid.
 * Both inputs are fixed at construction: id is a Long key, and value is an Int that becomes either
 * the new badge or the row limit. The reads map every returned row into a MessageEntity in the
 * order the SQL sorts them. The statement is closed in finally on every path.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows

/**
 * The meanings of value and id change with the branch. In branch 0, value is the badge and id the
 * app_id; in every other branch, id is the cid and value the LIMIT.
 */
class AppDaoImplLambda2(
  @JvmField val value: Int,
  @JvmField val classId: Int,
  @JvmField val id: Long,
) : Function1<SQLiteConnection, Any?> {
  /**
   * The two-argument form fixes classId at 0, so an instance built this way always performs the
   * badge update.
   */
  constructor(value: Int, id: Long) : this(value, 0, id)

  /**
   * param is already typed as SQLiteConnection, so no cast step comes before prepare, unlike
   * AppDaoImplLambda1.
   */
  override operator fun invoke(param: SQLiteConnection): Any? {
	when (classId) {
	  0 -> {
		// value is widened to Long for bindLong. The two temporaries are taken in placeholder
		// order: badge first, then app_id.
		val _tmp: Long = value.toLong()
		val _tmp_1: Long = id
		val _connection: SQLiteConnection = param
		val _sql: String = "UPDATE app SET badge = ? WHERE app_id = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  var _argIndex: Int = 1
		  // Placeholders start at 1: index 1 is badge and index 2 is app_id. Swapping them would
		  // write the id into badge and match rows on the badge value.
		  _stmt.bindLong(_argIndex, _tmp)
		  _argIndex = 2
		  _stmt.bindLong(_argIndex, _tmp_1)
		  // One step executes the UPDATE. If no app has this id, nothing changes and SQLite raises
		  // no error.
		  _stmt.step()
		  // getTotalChangedRows is called after step, so the update is already applied when it
		  // reads the connection. Its value becomes the result of invoke.
		  return getTotalChangedRows(_connection)
		} finally {
		  _stmt.close()
		}
	  }
	  1 -> {
		// From here on the order flips: id binds to cid at index 1 and value to LIMIT at index 2.
		val _tmp: Long = id
		val _tmp_1: Long = value.toLong()
		val _connection: SQLiteConnection = param
		// trimMargin strips the whitespace up to each "|" and drops the blank first and last
		// lines, leaving two lines of SQL. The query takes only msg_seq 0 rows for this cid,
		// excludes status 3, and sorts newest created_at first with local_id DESC as the
		// tie-break.
		val _sql: String = """
		    |SELECT * FROM message WHERE cid = ? AND msg_seq = 0 AND status != 3
		    |           ORDER BY created_at DESC, local_id DESC LIMIT ?
		    """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  var _argIndex: Int = 1
		  _stmt.bindLong(_argIndex, _tmp)
		  _argIndex = 2
		  // A LIMIT of 0 returns no rows. SQLite treats a negative LIMIT as no limit, so value =
		  // -1 returns every matching row.
		  _stmt.bindLong(_argIndex, _tmp_1)
		  // Column lookups run after binding and before the first step. Binding does not change
		  // the result columns, but the lookups must precede the loop that uses them.
		  val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "local_id")
		  val _columnIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
		  val _columnIndexOfMsgSeq: Int = getColumnIndexOrThrow(_stmt, "msg_seq")
		  val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
		  val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "client_msg_id")
		  val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "sender_id")
		  val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
		  val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
		  val _columnIndexOfMentionIds: Int = getColumnIndexOrThrow(_stmt, "mention_ids")
		  val _columnIndexOfReplyToSeq: Int = getColumnIndexOrThrow(_stmt, "reply_to_seq")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "send_status")
		  val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
		  val _columnIndexOfUploadState: Int = getColumnIndexOrThrow(_stmt, "upload_state")
		  val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
		  val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
		  val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _columnIndexOfLocalFlags: Int = getColumnIndexOrThrow(_stmt, "local_flags")
		  val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
		  val _columnIndexOfSig: Int = getColumnIndexOrThrow(_stmt, "sig")
		  val _result: MutableList<MessageEntity> = mutableListOf()
		  // Rows are appended in SQL order, so the list is newest first. With value 20 and 30
		  // matching rows, only the 20 newest are returned.
		  while (_stmt.step()) {
			val _item: MessageEntity
			val _tmpLocalId: Long
			_tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
			val _tmpCid: Long
			_tmpCid = _stmt.getLong(_columnIndexOfCid)
			val _tmpMsgSeq: Long
			_tmpMsgSeq = _stmt.getLong(_columnIndexOfMsgSeq)
			val _tmpMsgId: Long
			_tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
			val _tmpClientMsgId: String
			_tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
			val _tmpSenderId: Long
			_tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
			val _tmpMsgType: String
			_tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
			val _tmpContent: String
			_tmpContent = _stmt.getText(_columnIndexOfContent)
			val _tmpMentionIds: String
			_tmpMentionIds = _stmt.getText(_columnIndexOfMentionIds)
			val _tmpReplyToSeq: Long
			_tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpSendStatus: Int
			_tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
			val _tmpAttempts: Int
			_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
			val _tmpUploadState: Int
			_tmpUploadState = _stmt.getLong(_columnIndexOfUploadState).toInt()
			val _tmpLocalPath: String
			_tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
			val _tmpErrorCode: Int
			_tmpErrorCode = _stmt.getLong(_columnIndexOfErrorCode).toInt()
			val _tmpTs: Long
			_tmpTs = _stmt.getLong(_columnIndexOfTs)
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpLocalFlags: Int
			_tmpLocalFlags = _stmt.getLong(_columnIndexOfLocalFlags).toInt()
			// transcript alone may be NULL. It is checked with isNull so a missing value becomes
			// Kotlin null instead of being read as text.
			val _tmpTranscript: String?
			if (_stmt.isNull(_columnIndexOfTranscript)) {
			  _tmpTranscript = null
			} else {
			  _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
			}
			val _tmpSig: String
			_tmpSig = _stmt.getText(_columnIndexOfSig)
			// This is the same twenty-one-argument constructor call as the other message reads;
			// keep all copies in step when MessageEntity changes.
			_item = MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
			_result.add(_item)
		  }
		  // If the cid has no qualifying rows, the list is returned empty.
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  2 -> {
		val _tmp: Long = id
		val _tmp_1: Long = value.toLong()
		val _connection: SQLiteConnection = param
		// Takes rows with msg_seq above 0 for the cid, excluding status 3, newest ts first.
		// msg_seq DESC settles equal ts: two rows at ts 500 with seq 41 and 42 come out 42, then
		// 41.
		val _sql: String = """
		    |SELECT * FROM message WHERE cid = ? AND status != 3 AND msg_seq > 0
		    |           ORDER BY ts DESC, msg_seq DESC LIMIT ?
		    """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  var _argIndex: Int = 1
		  _stmt.bindLong(_argIndex, _tmp)
		  _argIndex = 2
		  _stmt.bindLong(_argIndex, _tmp_1)
		  val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "local_id")
		  val _columnIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
		  val _columnIndexOfMsgSeq: Int = getColumnIndexOrThrow(_stmt, "msg_seq")
		  val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
		  val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "client_msg_id")
		  val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "sender_id")
		  val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
		  val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
		  val _columnIndexOfMentionIds: Int = getColumnIndexOrThrow(_stmt, "mention_ids")
		  val _columnIndexOfReplyToSeq: Int = getColumnIndexOrThrow(_stmt, "reply_to_seq")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "send_status")
		  val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
		  val _columnIndexOfUploadState: Int = getColumnIndexOrThrow(_stmt, "upload_state")
		  val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
		  val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
		  val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _columnIndexOfLocalFlags: Int = getColumnIndexOrThrow(_stmt, "local_flags")
		  val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
		  val _columnIndexOfSig: Int = getColumnIndexOrThrow(_stmt, "sig")
		  val _result: MutableList<MessageEntity> = mutableListOf()
		  // The LIMIT has already capped the row count, so this loop never collects more than
		  // value entities when value is positive.
		  while (_stmt.step()) {
			val _item: MessageEntity
			val _tmpLocalId: Long
			_tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
			val _tmpCid: Long
			_tmpCid = _stmt.getLong(_columnIndexOfCid)
			val _tmpMsgSeq: Long
			_tmpMsgSeq = _stmt.getLong(_columnIndexOfMsgSeq)
			val _tmpMsgId: Long
			_tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
			val _tmpClientMsgId: String
			_tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
			val _tmpSenderId: Long
			_tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
			val _tmpMsgType: String
			_tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
			val _tmpContent: String
			_tmpContent = _stmt.getText(_columnIndexOfContent)
			val _tmpMentionIds: String
			_tmpMentionIds = _stmt.getText(_columnIndexOfMentionIds)
			val _tmpReplyToSeq: Long
			_tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpSendStatus: Int
			_tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
			val _tmpAttempts: Int
			_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
			val _tmpUploadState: Int
			_tmpUploadState = _stmt.getLong(_columnIndexOfUploadState).toInt()
			val _tmpLocalPath: String
			_tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
			val _tmpErrorCode: Int
			_tmpErrorCode = _stmt.getLong(_columnIndexOfErrorCode).toInt()
			val _tmpTs: Long
			_tmpTs = _stmt.getLong(_columnIndexOfTs)
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpLocalFlags: Int
			_tmpLocalFlags = _stmt.getLong(_columnIndexOfLocalFlags).toInt()
			val _tmpTranscript: String?
			if (_stmt.isNull(_columnIndexOfTranscript)) {
			  _tmpTranscript = null
			} else {
			  _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
			}
			val _tmpSig: String
			_tmpSig = _stmt.getText(_columnIndexOfSig)
			_item = MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
			_result.add(_item)
		  }
		  // Returns at most value messages in ts order. It is empty when value is 0 or the cid has
		  // no matching rows.
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  else -> {
		// Every classId other than 0, 1 and 2 runs this read, so an unexpected classId quietly
		// selects it rather than failing.
		val _tmp: Long = id
		val _tmp_1: Long = value.toLong()
		val _connection: SQLiteConnection = param
		// Uses the same filter as branch 2 but orders by msg_seq alone, so sequence order wins
		// over ts. With seq 10 at ts 900 and seq 11 at ts 800, seq 11 comes first here and second
		// in branch 2.
		val _sql: String = """
		    |SELECT * FROM message WHERE cid = ? AND msg_seq > 0 AND status != 3
		    |           ORDER BY msg_seq DESC LIMIT ?
		    """.trimMargin()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  var _argIndex: Int = 1
		  _stmt.bindLong(_argIndex, _tmp)
		  _argIndex = 2
		  // value lands in the LIMIT placeholder here too, so 0 gives an empty list and a negative
		  // number returns all matching rows.
		  _stmt.bindLong(_argIndex, _tmp_1)
		  val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "local_id")
		  val _columnIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
		  val _columnIndexOfMsgSeq: Int = getColumnIndexOrThrow(_stmt, "msg_seq")
		  val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
		  val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "client_msg_id")
		  val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "sender_id")
		  val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
		  val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
		  val _columnIndexOfMentionIds: Int = getColumnIndexOrThrow(_stmt, "mention_ids")
		  val _columnIndexOfReplyToSeq: Int = getColumnIndexOrThrow(_stmt, "reply_to_seq")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "send_status")
		  val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
		  val _columnIndexOfUploadState: Int = getColumnIndexOrThrow(_stmt, "upload_state")
		  val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
		  val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
		  val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _columnIndexOfLocalFlags: Int = getColumnIndexOrThrow(_stmt, "local_flags")
		  val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
		  val _columnIndexOfSig: Int = getColumnIndexOrThrow(_stmt, "sig")
		  val _result: MutableList<MessageEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: MessageEntity
			val _tmpLocalId: Long
			_tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
			val _tmpCid: Long
			_tmpCid = _stmt.getLong(_columnIndexOfCid)
			val _tmpMsgSeq: Long
			_tmpMsgSeq = _stmt.getLong(_columnIndexOfMsgSeq)
			val _tmpMsgId: Long
			_tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
			val _tmpClientMsgId: String
			_tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
			val _tmpSenderId: Long
			_tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
			val _tmpMsgType: String
			_tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
			val _tmpContent: String
			_tmpContent = _stmt.getText(_columnIndexOfContent)
			val _tmpMentionIds: String
			_tmpMentionIds = _stmt.getText(_columnIndexOfMentionIds)
			val _tmpReplyToSeq: Long
			_tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpSendStatus: Int
			_tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
			val _tmpAttempts: Int
			_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
			val _tmpUploadState: Int
			_tmpUploadState = _stmt.getLong(_columnIndexOfUploadState).toInt()
			val _tmpLocalPath: String
			_tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
			val _tmpErrorCode: Int
			_tmpErrorCode = _stmt.getLong(_columnIndexOfErrorCode).toInt()
			val _tmpTs: Long
			_tmpTs = _stmt.getLong(_columnIndexOfTs)
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpLocalFlags: Int
			_tmpLocalFlags = _stmt.getLong(_columnIndexOfLocalFlags).toInt()
			val _tmpTranscript: String?
			if (_stmt.isNull(_columnIndexOfTranscript)) {
			  _tmpTranscript = null
			} else {
			  _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
			}
			val _tmpSig: String
			_tmpSig = _stmt.getText(_columnIndexOfSig)
			// Mapping is identical to branches 1 and 2; only the WHERE and ORDER BY differ between
			// the three reads.
			_item = MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
			_result.add(_item)
		  }
		  // The result holds the highest-sequence messages first, at most value of them when value
		  // is positive.
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	}
  }
}
