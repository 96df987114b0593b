/*
 * Maps rows of the message table to MessageEntity objects and back, using statements prepared on
 * connections from the RoomDatabase the class holds. Each lookup prepares a SELECT, binds its key,
 * finds every column index by name, steps once, and either builds an entity from the first row or
 * returns null. The update passes an entity to a statement adapter that binds all 21 columns plus
 * the key. Every statement is closed in a finally block, so none opened here outlives its call.
 * The insert adapter is kept as a field so the standalone insert can reuse its bind.
 */
package im.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

/**
 * Entry point for message reads and the update. Reads go through performSuspending with the flags
 * true, false and the update with false, true; each block receives the connection it runs on.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * The database every suspend method hands to performSuspending; it is set once in init and never
   * replaced.
   */
  val __db: RoomDatabase

  /**
   * Shared with InsertMessageEntity, which calls this adapter's bind on a statement it prepares
   * itself, so the bind's column order and that statement's SQL must stay in step.
   */
  val __insertAdapterOfMessageEntity: MessageEntityInsertAdapter

  /**
   * Anonymous adapter used by update; its SQL has 22 placeholders, 21 for the SET list and a last
   * one for the WHERE key.
   */
  val __updateAdapterOfMessageEntity: EntityDeleteOrUpdateAdapter<MessageEntity>
  init {
    // The constructor parameter has the same name as the field, so the field has to be assigned
    // through this.
    this.__db = __db
    this.__insertAdapterOfMessageEntity = MessageEntityInsertAdapter()
    this.__updateAdapterOfMessageEntity = object : EntityDeleteOrUpdateAdapter<MessageEntity>() {
      // UPDATE OR ABORT makes a constraint violation abort the statement rather than replace rows,
      // and the whole row is rewritten, not only the columns that changed.
      protected override fun createQuery(): String = "UPDATE OR ABORT `message` SET `local_id` = ?,`cid` = ?,`msg_seq` = ?,`msg_id` = ?,`client_msg_id` = ?,`sender_id` = ?,`msg_type` = ?,`content` = ?,`mention_ids` = ?,`reply_to_seq` = ?,`status` = ?,`send_status` = ?,`attempts` = ?,`upload_state` = ?,`local_path` = ?,`error_code` = ?,`ts` = ?,`created_at` = ?,`local_flags` = ?,`transcript` = ?,`sig` = ? WHERE `local_id` = ?"

      // Placeholders are numbered from 1 in the order of the SET list; moving a column in the SQL
      // means moving its bind to match.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindLong(1, entity.localId)
        statement.bindLong(2, entity.cid)
        statement.bindLong(3, entity.msgSeq)
        statement.bindLong(4, entity.msgId)
        statement.bindText(5, entity.clientMsgId)
        statement.bindLong(6, entity.senderId)
        statement.bindText(7, entity.msgType)
        statement.bindText(8, entity.content)
        statement.bindText(9, entity.mentionIds)
        statement.bindLong(10, entity.replyToSeq)
        // Int fields widen to Long for binding, and the reads narrow them back with toInt.
        statement.bindLong(11, entity.status.toLong())
        statement.bindLong(12, entity.sendStatus.toLong())
        statement.bindLong(13, entity.attempts.toLong())
        statement.bindLong(14, entity.uploadState.toLong())
        statement.bindText(15, entity.localPath)
        statement.bindLong(16, entity.errorCode.toLong())
        statement.bindLong(17, entity.ts)
        statement.bindLong(18, entity.createdAt)
        statement.bindLong(19, entity.localFlags.toLong())
        // transcript is the only nullable field, so it alone needs an explicit null branch; every
        // other bind takes a non-null value.
        val _tmpTranscript: String? = entity.transcript
        if (_tmpTranscript == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpTranscript)
        }
        statement.bindText(21, entity.sig)
        // Placeholder 22 is the WHERE key, and it gets the same localId as the SET value at
        // placeholder 1, so this update can never move a row to a different local_id.
        statement.bindLong(22, entity.localId)
      }
    }
  }

  /**
   * Returns the row whose local_id equals id, or null when no row matches.
   */
  public override suspend fun byLocalId(id: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM message WHERE local_id = ?"
    // The block receives a connection, prepares the SELECT on it, and closes the statement in
    // finally even if binding or reading throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column indexes are found by name once per call, so the reads below do not depend on
        // where SELECT * places each column.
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
        // Only one step is taken: the first matching row becomes the result, and any further rows
        // are never read.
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
          // getLong followed by toInt keeps only the low 32 bits, so a stored value outside the
          // Int range comes back changed; for example, 4294967297 reads as 1.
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
          // The isNull check maps a NULL transcript to Kotlin null; the other text columns are
          // read with getText directly.
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpSig: String
          _tmpSig = _stmt.getText(_columnIndexOfSig)
          // Arguments are positional and must follow the MessageEntity constructor's parameter
          // order; swapping two Long or two String arguments would still compile but would mix up
          // the values.
          _result = MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
        } else {
          // A miss gives null, not an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a message by conversation id and sequence number. If several rows share both values,
   * LIMIT 1 returns just one of them, and with no ORDER BY there is no rule for which one.
   */
  public override suspend fun bySeq(cid: Long, seq: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM message WHERE cid = ? AND msg_seq = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // cid goes to placeholder 1 and seq to placeholder 2, matching the order of the WHERE
        // clause.
        _stmt.bindLong(_argIndex, cid)
        _argIndex = 2
        _stmt.bindLong(_argIndex, seq)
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
        // Filled from the one row stepped below, or null when no row has this cid and seq.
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
          _result = MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement on both the found and the not-found path.
        _stmt.close()
      }
    }
  }

  /**
   * Writes every column of m over the row whose local_id equals m.localId and returns the value
   * from handle; when no row has that key, nothing is written and nothing is inserted.
   */
  public override suspend fun update(m: MessageEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMessageEntity.handle(_connection, m)
  }

  override suspend fun insert(m: MessageEntity): Long = performSuspending(__db, false, true, InsertMessageEntity(this, m))

  override suspend fun upsert(m: MessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    EntityUpsertAdapter(__insertAdapterOfMessageEntity, __updateAdapterOfMessageEntity).upsertAndReturnId(_connection, m)
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun latest(cid: Long, limit: Int): List<MessageEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda2(limit, 1, cid)) as List<MessageEntity>

  @Suppress("UNCHECKED_CAST")
  override suspend fun latestBackfill(cid: Long, limit: Int): List<MessageEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda2(limit, 3, cid)) as List<MessageEntity>

  @Suppress("UNCHECKED_CAST")
  override suspend fun messages(cid: Long, limit: Int): List<MessageEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda2(limit, 2, cid)) as List<MessageEntity>

  override suspend fun confirmedAfter(cid: Long, afterSeq: Long, limit: Int): List<MessageEntity> =
    performSuspending(__db, true, false, MessagesAfterSeqQuery(limit, cid, afterSeq))

  override suspend fun newestBetween(cid: Long, afterSeq: Long, beforeSeq: Long, limit: Int): List<MessageEntity> =
    performSuspending(__db, true, false, MessagesBySeqRangeQuery(cid, afterSeq, limit, beforeSeq))

  override suspend fun byTypes(cid: Long, sql: String, types: List<String>): List<MessageEntity> =
    performSuspending(__db, true, false, MessagesByStringInQueryAlt(sql, cid, types))

  override suspend fun getByCidAndMsgSeqs(cid: Long, seqs: List<Long>): List<MessageEntity> {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM message WHERE cid = ? AND msg_seq IN (")
    appendPlaceholders(_stringBuilder, seqs.size)
    _stringBuilder.append(")")
    return performSuspending(__db, true, false, MessagesByLongInQuery(_stringBuilder.toString(), cid, seqs))
  }

  override suspend fun getByCidAndClientMsgIds(cid: Long, clientMsgIds: List<String>): List<MessageEntity> {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM message WHERE cid = ? AND client_msg_id IN (")
    appendPlaceholders(_stringBuilder, clientMsgIds.size)
    _stringBuilder.append(")")
    return performSuspending(__db, true, false, MessagesByStringInQuery(_stringBuilder.toString(), cid, clientMsgIds))
  }

  override suspend fun loadByCidAndClientMsgId(cid: Long, clientMsgId: String): MessageEntity? =
    performSuspending(__db, true, false, MessageByClientIdQuery(cid, clientMsgId))

  @Suppress("UNCHECKED_CAST")
  override suspend fun pending(): List<MessageEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda1(17)) as List<MessageEntity>

  override suspend fun seqsIn(cid: Long, fromSeq: Long, toSeq: Long): List<Long> =
    performSuspending(__db, true, false, SeqsInRangeQuery(cid, fromSeq, toSeq))

  override suspend fun unsignedSeqs(cid: Long, afterSeq: Long, beforeSeq: Long): List<Long> =
    performSuspending(__db, true, false, UnsignedSeqsExclusiveQuery(cid, afterSeq, beforeSeq))

  override suspend fun markSigSkipped(cid: Long, fromSeq: Long, toSeq: Long): Int =
    performSuspending(__db, false, true, MarkSigInRangeUpdate(cid, fromSeq, toSeq))

  override suspend fun localPathInUse(localPath: String, localId: Long): Boolean =
    performSuspending(__db, true, false, LocalPathInUseQuery(localPath, localId))

  override suspend fun recentFiles(limit: Int): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM message WHERE msg_type = 'file' AND status != 3 ORDER BY created_at DESC, local_id DESC LIMIT ?")
    try {
      _stmt.bindLong(1, limit.toLong())
      EntityRows.list(_stmt, EntityRows::message)
    } finally {
      _stmt.close()
    }
  }

  override suspend fun loadAllContentLike(pattern: String): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM message WHERE content LIKE ? ESCAPE '\\'")
    try {
      _stmt.bindText(1, pattern)
      EntityRows.list(_stmt, EntityRows::message)
    } finally {
      _stmt.close()
    }
  }

  override suspend fun deleteByLocalId(localId: Long): Int =
    performSuspending(__db, false, true, OrgDaoQueryAction(localId, 1)) as Int

  override suspend fun deleteRange(cid: Long, seq: Long) {
    performSuspending(__db, false, true, GapDaoLambda(8, cid, seq))
  }

  override suspend fun deleteIndex(cid: Long, seq: Long) {
    performSuspending(__db, false, true, GapDaoLambda(10, cid, seq))
  }

  companion object {
    @JvmStatic
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  // bind is public so the insert lambda can bind an entity to its own statement
  class MessageEntityInsertAdapter : EntityInsertAdapter<MessageEntity>() {
    /**
     * nullif(?, 0) stores NULL in place of a localId of 0, so 0 is never written as a key value,
     * while any other localId is inserted as given; OR ABORT makes a constraint clash abort the
     * insert.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `message` (`local_id`,`cid`,`msg_seq`,`msg_id`,`client_msg_id`,`sender_id`,`msg_type`,`content`,`mention_ids`,`reply_to_seq`,`status`,`send_status`,`attempts`,`upload_state`,`local_path`,`error_code`,`ts`,`created_at`,`local_flags`,`transcript`,`sig`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Binds 21 placeholders in the INSERT column order, with no trailing key as the update has.
     * InsertMessageEntity calls this on its own statement, so this order must also match that
     * statement's SQL.
     */
    public override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      // This value passes through nullif, so a localId of 0 is the one that turns into NULL.
      statement.bindLong(1, entity.localId)
      statement.bindLong(2, entity.cid)
      statement.bindLong(3, entity.msgSeq)
      statement.bindLong(4, entity.msgId)
      statement.bindText(5, entity.clientMsgId)
      statement.bindLong(6, entity.senderId)
      statement.bindText(7, entity.msgType)
      statement.bindText(8, entity.content)
      statement.bindText(9, entity.mentionIds)
      statement.bindLong(10, entity.replyToSeq)
      statement.bindLong(11, entity.status.toLong())
      statement.bindLong(12, entity.sendStatus.toLong())
      statement.bindLong(13, entity.attempts.toLong())
      statement.bindLong(14, entity.uploadState.toLong())
      statement.bindText(15, entity.localPath)
      statement.bindLong(16, entity.errorCode.toLong())
      statement.bindLong(17, entity.ts)
      statement.bindLong(18, entity.createdAt)
      statement.bindLong(19, entity.localFlags.toLong())
      val _tmpTranscript: String? = entity.transcript
      if (_tmpTranscript == null) {
        // A null transcript binds SQL NULL; every other column is bound as a value.
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpTranscript)
      }
      statement.bindText(21, entity.sig)
    }
  }
}
