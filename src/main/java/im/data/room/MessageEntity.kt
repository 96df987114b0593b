/*
 * Holds one stored message row and rebuilds the core Message from it; mention IDs are kept as one
 * comma-joined string and the send status as an int, and both are turned back into typed values
 * when the model is built.
 */
package im.data.room

import androidx.room.PrimaryKey
import im.core.model.Message

/**
 * With autoGenerate, inserting a row whose localId is 0 lets Room assign the key.
 */
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long,
    val cid: Long,
    val msgSeq: Long,
    val msgId: Long,
    val clientMsgId: String,
    val senderId: Long,
    val msgType: String,
    val content: String,
    /** 逗号分隔的 mentionIds。 */
    val mentionIds: String,
    val replyToSeq: Long,
    val status: Int,
    val sendStatus: Int,
    val attempts: Int,
    val uploadState: Int,
    val localPath: String,
    val errorCode: Int,
    val ts: Long,
    val createdAt: Long,
    val localFlags: Int,
    val transcript: String?,
    val sig: String,
) {
    /**
     * An empty mentionIds string gives an empty list, and pieces that are not numbers are dropped,
     * so "5,x,7" yields [5, 7]; a sendStatus int that matches no SendStatus value falls back to
     * SENT.
     */
    fun toModel(): Message = Message(
        localId = localId,
        cid = cid,
        msgSeq = msgSeq,
        msgId = msgId,
        clientMsgId = clientMsgId,
        senderId = senderId,
        type = msgType,
        content = content,
        mentionIds = if (mentionIds.isEmpty()) emptyList() else mentionIds.split(',').mapNotNull { it.toLongOrNull() },
        replyToSeq = replyToSeq,
        status = im.core.model.MessageStatus.of(status),
        sendStatus = im.core.model.SendStatus.entries.firstOrNull { it.value == sendStatus }
            ?: im.core.model.SendStatus.SENT,
        attempts = attempts,
        uploadState = uploadState,
        localPath = localPath,
        errorCode = errorCode,
        ts = ts,
        createdAt = createdAt,
        localFlags = localFlags,
        transcript = transcript,
        sig = sig,
    )
}

/** The row for [this] message: mention ids joined by commas, statuses stored by their values. */
fun Message.toEntity(): MessageEntity = MessageEntity(
    localId, cid, msgSeq, msgId, clientMsgId, senderId, type, content, mentionIds.joinToString(","),
    replyToSeq, status.value, sendStatus.value, attempts, uploadState, localPath, errorCode, ts, createdAt,
    localFlags, transcript, sig,
)
