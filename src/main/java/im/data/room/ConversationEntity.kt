/*
 * Maps one row of the conversation table, keyed by cid, to the domain Conversation through
 * toModel. The entity stores every flag as an Int column, and toModel turns each one back into a
 * Boolean. The stored type code is resolved through ConvType.of, and all sequence and timestamp
 * columns are copied across unchanged.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import im.core.model.ConvType
import im.core.model.Conversation

/**
 * Room names the table conversation, and cid is its primary key, so each conversation id has at
 * most one row.
 */
@Entity(tableName = "conversation")
data class ConversationEntity(
    @PrimaryKey val cid: Long,
    val type: Int,
    val peerId: Long,
    val groupId: Long,
    val syncedSeq: Long,
    val minSeq: Long,
    val remoteMaxSeq: Long,
    val minVisibleSeq: Long,
    val retainedFromSeq: Long,
    val hasMoreHistory: Int,       // Boolean 0/1
    val readSeq: Long,
    val peerReadSeq: Long,
    val mentionSeq: Long,
    val isTop: Int,                // Boolean 0/1
    val isMuted: Int,              // Boolean 0/1
    val isDeleted: Int,            // Boolean 0/1
    val isMember: Int,             // Boolean 0/1
    val markedUnread: Int,         // Boolean 0/1
    val version: Long,
    val lastMsgSeq: Long,
    val lastMsgTs: Long,
    val lastMsgSummary: String,
    val lastMsgStatus: Int,
    val draft: String,
    val draftTs: Long,
    val updatedAt: Long,
    val leftLocally: Int,          // Boolean 0/1
    val archiveDays: Int,
) {
    /**
     * A flag reads true only when its stored value is exactly 1, so 0, 2 or -1 all give false. For
     * example, isMuted = 1 yields true, while isTop = 2 yields false.
     */
    fun toModel(): Conversation = Conversation(
        cid = cid,
        type = ConvType.of(type),
        peerId = peerId,
        groupId = groupId,
        syncedSeq = syncedSeq,
        minSeq = minSeq,
        remoteMaxSeq = remoteMaxSeq,
        minVisibleSeq = minVisibleSeq,
        retainedFromSeq = retainedFromSeq,
        hasMoreHistory = hasMoreHistory == 1,
        readSeq = readSeq,
        peerReadSeq = peerReadSeq,
        mentionSeq = mentionSeq,
        isTop = isTop == 1,
        isMuted = isMuted == 1,
        isDeleted = isDeleted == 1,
        isMember = isMember == 1,
        leftLocally = leftLocally == 1,
        markedUnread = markedUnread == 1,
        archiveDays = archiveDays,
        version = version,
        lastMsgSeq = lastMsgSeq,
        lastMsgTs = lastMsgTs,
        draft = draft,
        draftTs = draftTs,
        updatedAt = updatedAt,
    )
}
