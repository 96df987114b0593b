/*
 * Loads one page of a conversation's messages, newest first, from a window of sequence numbers, as
 * a function object that runs on a given connection. The window is open below and closed above
 * (msg_seq > afterSeq and msg_seq <= beforeSeq). Rows with seq 0 or less and rows with status 3
 * are always left out. Results come in descending msg_seq, cut to limit rows, and each row is read
 * column by column into a MessageEntity.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getColumnIndexOrThrow

/**
 * Constructor order differs from bind order: limit is declared third but is bound last, as
 * placeholder 4, after beforeSeq.
 */
internal class MessagesBySeqRangeQuery(
  private val conversationId: Long,
  private val afterSeq: Long,
  private val limit: Int,
  private val beforeSeq: Long,
) : (SQLiteConnection) -> List<MessageEntity> {
  override fun invoke(_connection: SQLiteConnection): List<MessageEntity> {
    // Worked case: with afterSeq 100, beforeSeq 150 and limit 20, and every seq present with none
    // at status 3, the query returns seqs 150 down to 131; with afterSeq 140 it returns only the
    // 10 rows from 150 down to 141.
    val _sql: String =
        "SELECT * FROM message WHERE cid = ? AND msg_seq > 0 AND msg_seq > ? AND msg_seq <= ? AND status != 3\n           ORDER BY msg_seq DESC LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conversationId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, afterSeq)
      _argIndex = 3
      _stmt.bindLong(_argIndex, beforeSeq)
      _argIndex = 4
      // limit widens to Long for binding; a negative limit makes SQLite apply no upper bound.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Indexes are found by name once, before stepping, and reused for every row.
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
      // Stays empty when no row matches, so the caller gets an empty list rather than null.
      val _result: MutableList<MessageEntity> = mutableListOf()
      // Each step yields the next row in msg_seq DESC order, and the list keeps that order.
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
        // Int columns come back through toInt, which keeps only the low 32 bits of the stored
        // Long.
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
        // transcript may be NULL and is checked before it is read; every other column is read as
        // non-null.
        val _tmpTranscript: String?
        if (_stmt.isNull(_columnIndexOfTranscript)) {
          _tmpTranscript = null
        } else {
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
        }
        val _tmpSig: String
        _tmpSig = _stmt.getText(_columnIndexOfSig)
        // Positional arguments must follow the MessageEntity constructor's parameter order.
        _item =
            MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
        _result.add(_item)
      }
      return _result
    } finally {
      // The statement is closed even when a read throws, so a failed page never leaves it open.
      _stmt.close()
    }
  }
}
