package im.core.model

/** 一个会话（本机库 conversation 表的一行）；defaults follow the column defaults of that table. */
data class Conversation(
    val cid: Long,
    val type: ConvType,
    val peerId: Long = 0L,
    val groupId: Long = 0L,
    val syncedSeq: Long = 0L,
    val minSeq: Long = 0L,
    val remoteMaxSeq: Long = 0L,
    val minVisibleSeq: Long = 0L,
    val retainedFromSeq: Long = 0L,
    val hasMoreHistory: Boolean = true,
    val readSeq: Long = 0L,
    val peerReadSeq: Long = 0L,
    val mentionSeq: Long = 0L,
    val isTop: Boolean = false,
    val isMuted: Boolean = false,
    val isDeleted: Boolean = false,
    val isMember: Boolean = true,
    val leftLocally: Boolean = false,
    val markedUnread: Boolean = false,
    val archiveDays: Int = 0,
    val version: Long = 0L,
    val lastMsgSeq: Long = 0L,
    val lastMsgTs: Long = 0L,
    val draft: String = "",
    val draftTs: Long = 0L,
    val updatedAt: Long = 0L,
) {
    /** 未读数：服务端最大 seq 超出已读 seq 的部分。 */
    val unread: Long get() = (remoteMaxSeq - readSeq).coerceAtLeast(0L)

    /** 已读之后有 @我 的消息。 */
    val hasMention: Boolean get() = mentionSeq > readSeq

    /** 历史下界：可见起点与保留起点中较高者，此下的消息不可再拉。 */
    val historyFloor: Long get() = maxOf(minVisibleSeq, retainedFromSeq)

    /** 最近动静：最后一条消息、草稿或更新时间中较晚者，列表按它排序。 */
    val lastActivity: Long get() = maxOf(lastMsgTs, draftTs, updatedAt)
}
