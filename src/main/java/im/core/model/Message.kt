package im.core.model

/**
 * 一条消息（本机库 message 表的一行）。[content] 是消息体 JSON 文本；[localId] 为 0 时由库分配。
 * Defaults follow the column defaults of the message table.
 */
data class Message(
    val cid: Long,
    val msgSeq: Long = 0L,
    val msgId: Long = 0L,
    val clientMsgId: String = "",
    val senderId: Long,
    val type: String,
    val content: String,
    val mentionIds: List<Long> = emptyList(),
    val replyToSeq: Long = 0L,
    val status: MessageStatus = MessageStatus.NORMAL,
    val sendStatus: SendStatus = SendStatus.SENT,
    val uploadState: Int = 0,
    val localPath: String = "",
    val ts: Long = 0L,
    val createdAt: Long,
    val localFlags: Int = 0,
    val transcript: String? = null,
    val sig: String = "",
    val localId: Long = 0L,
    val attempts: Int = 0,
    val errorCode: Int = 0,
) {
    /** 展示用时间：服务端时间 [ts]，本机尚未发出（ts 为 0）时用 [createdAt]。 */
    val displayTime: Long get() = if (ts > 0L) ts else createdAt
}
