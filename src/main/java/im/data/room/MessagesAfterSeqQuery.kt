/*
 * Fetches a conversation's messages that come after a given sequence number, oldest first, as a
 * function object run against a connection. It binds the conversation id, the lower bound and the
 * page size, then steps through every row and turns each into a MessageEntity, collecting them in
 * ascending msg_seq. There is no status filter and no separate msg_seq > 0 test, so afterSeq is
 * the only floor.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getColumnIndexOrThrow

/**
 * limit is declared first but bound last, as placeholder 3, so the constructor order and the bind
 * order differ.
 */
internal class MessagesAfterSeqQuery(
  private val limit: Int,
  private val conversationId: Long,
  private val afterSeq: Long,
) : (SQLiteConnection) -> List<MessageEntity> {
  override fun invoke(_connection: SQLiteConnection): List<MessageEntity> {
    // Worked case: with seqs 38 to 45 stored, afterSeq 40 and limit 3 return 41, 42 and 43; with
    // afterSeq -1, a row at seq 0 would be included too.
    val _sql: String = "SELECT * FROM message WHERE cid = ? AND msg_seq > ? ORDER BY msg_seq LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conversationId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, afterSeq)
      _argIndex = 3
      // A negative limit lifts the cap in SQLite, so every row after afterSeq is returned.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Columns are looked up by name once per call, before the loop, so each row costs only
      // indexed reads.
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
      // Returned as-is, so no match yields an empty list.
      val _result: MutableList<MessageEntity> = mutableListOf()
      // ORDER BY makes rows arrive in ascending msg_seq, and the list keeps that order.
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
        // status and the other Int fields are read as Long and narrowed with toInt.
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
        // Only transcript can be NULL, and its isNull check maps that to Kotlin null.
        val _tmpTranscript: String?
        if (_stmt.isNull(_columnIndexOfTranscript)) {
          _tmpTranscript = null
        } else {
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
        }
        val _tmpSig: String
        _tmpSig = _stmt.getText(_columnIndexOfSig)
        // The argument order must match the MessageEntity constructor's parameters.
        _item =
            MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
        _result.add(_item)
      }
      return _result
    } finally {
      // Runs whether the loop finishes or throws.
      _stmt.close()
    }
  }
}
