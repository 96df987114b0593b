/*
 * Applies the same row mapping as MessagesByLongInQuery, but the ids after the conversation id are
 * text and bound with bindText. A caller-built SELECT is prepared on the connection: placeholder 1
 * takes the conversation id and placeholders 2 onward take the strings in list order. Every row
 * that comes back becomes a MessageEntity, in the order the SQL yields it.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getColumnIndexOrThrow

/**
 * The SQL must hold one placeholder per string in ids after the conversation id; two ids means
 * placeholders 2 and 3.
 */
internal class MessagesByStringInQuery(
  private val sql: String,
  private val conversationId: Long,
  private val ids: List<String>,
) : (SQLiteConnection) -> List<MessageEntity> {
  override fun invoke(_connection: SQLiteConnection): List<MessageEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conversationId)
      _argIndex = 2
      // Binding ends at placeholder ids.size + 1, and an empty list leaves only placeholder 1
      // bound.
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // Looked up by name because the column layout depends on the SQL passed in.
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
      // Never null; it is empty when nothing matches.
      val _result: MutableList<MessageEntity> = mutableListOf()
      // The first call to step runs the query, and each later call advances one row until step
      // returns false.
      while (_stmt.step()) {
        val _item_1: MessageEntity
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
        // The Long read from the column is narrowed to Int, keeping its low 32 bits.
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
        // transcript is the only column allowed to be NULL, and a NULL becomes Kotlin null.
        val _tmpTranscript: String?
        if (_stmt.isNull(_columnIndexOfTranscript)) {
          _tmpTranscript = null
        } else {
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
        }
        val _tmpSig: String
        _tmpSig = _stmt.getText(_columnIndexOfSig)
        // Positional arguments must follow the MessageEntity constructor's parameter order.
        _item_1 =
            MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
        _result.add(_item_1)
      }
      return _result
    } finally {
      // Releases the statement whether the loop ends normally or throws.
      _stmt.close()
    }
  }
}
