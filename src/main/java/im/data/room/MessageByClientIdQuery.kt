/*
 * Finds the message a conversation holds under a given client message id, as a function object run
 * on a connection, returning a MessageEntity or null. The conversation id and client id are bound,
 * columns are resolved by name, and a single step decides the outcome: a row becomes an entity,
 * and no row gives null. If the same client id appears more than once in the conversation, LIMIT 1
 * keeps the result to one row.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getColumnIndexOrThrow

/**
 * Both keys are required, so the same client message id in another conversation is never matched.
 */
internal class MessageByClientIdQuery(
  private val conversationId: Long,
  private val clientMessageId: String,
) : (SQLiteConnection) -> MessageEntity? {
  override fun invoke(_connection: SQLiteConnection): MessageEntity? {
    val _sql: String =
        "SELECT * FROM message WHERE cid = ? AND client_msg_id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conversationId)
      _argIndex = 2
      // The client id binds as text to placeholder 2, after the conversation id at placeholder 1.
      _stmt.bindText(_argIndex, clientMessageId)
      // Index lookups happen before the single step and serve the one row read below.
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
      // Set once on either branch of the step: an entity for a hit, null for a miss.
      val _result: MessageEntity?
      if (_stmt.step()) {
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
        // Narrowed from the stored Long with toInt, keeping the low 32 bits.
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
        // transcript is the only column checked for NULL, which it maps to Kotlin null.
        val _tmpTranscript: String?
        if (_stmt.isNull(_columnIndexOfTranscript)) {
          _tmpTranscript = null
        } else {
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
        }
        val _tmpSig: String
        _tmpSig = _stmt.getText(_columnIndexOfSig)
        // Argument order must match the MessageEntity constructor's parameters.
        _result =
            MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
      } else {
        _result = null
      }
      return _result
    } finally {
      // Closed in finally, so the statement is released on a hit, on a miss and on a throw.
      _stmt.close()
    }
  }
}
