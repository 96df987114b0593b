/*
 * Builds deferred suspend blocks that do single database reads and writes for the sync engine. The
 * gap and read-position blocks read the stored row first and write only when something changed.
 * The announcement, conversation and drive-transfer blocks turn models into entities and pass them
 * to their DAO's upsert. The group-member block reports whether any row
 * changed. The last-message block merges two queries into one map keyed by conversation id.
 */
package im.core.sync

import androidx.room.util.performSuspending
import im.core.model.Announcement
import im.core.model.ConvType
import im.core.model.DriveTransfer
import im.core.model.GroupMember
import im.core.model.MessageGap
import im.core.protocol.ReadUpdate
import im.data.room.AnnouncementEntity
import im.data.room.AppDaoImplLambda1
import im.data.room.ConversationEntity
import im.data.room.DriveTransferEntity
import im.data.room.MessageDao_Impl
import im.data.room.MessageEntity
import im.data.room.RoomImDatabase
import kotlin.math.max

/** Rewrites [gap] only while the stored copy is still identical to it. */
internal fun SyncEngine.closeGapBlock(gap: MessageGap): suspend () -> Unit = {
    val stored = db.gaps.get(gap.cid, gap.fromSeq)
    if (stored == gap) {
        // The gap is rewritten only if the stored row still equals the given gap. A missing row
        // reads as null, never matches, and so is never recreated.
        db.gaps.replace(gap.copy(canFill = false))
    }
}

/** Moves the own or the peer's read position forward; other group members are ignored. */
internal fun SyncEngine.readUpdateBlock(update: ReadUpdate): suspend () -> Unit = {
    val conversation = db.conversations.get(update.cid)
    if (conversation != null) {
        // Own reads move readSeq, and max stops it from going backwards: a stale update with 5
        // against a stored 8 leaves 8.
        val updated = if (update.userId == selfId) {
            conversation.copy(readSeq = max(conversation.readSeq, update.readSeq))
        } else if (conversation.type == ConvType.SINGLE) {
            // A peer's read position is kept only for single chats.
            conversation.copy(peerReadSeq = max(conversation.peerReadSeq, update.readSeq))
        } else {
            // Reads by other members of a group chat give back the same object, which the check
            // below skips.
            conversation
        }
        // Data-class equality skips the upsert when max left both positions unchanged.
        if (updated != conversation) {
            db.conversations.upsert(updated)
        }
    }
}

/**
 * Wraps the announcement in a one-element entity list, with fields passed by position in
 * constructor order.
 */
internal fun RoomImDatabase.upsertAnnouncementBlock(announcement: Announcement): suspend () -> Unit = {
    val list = listOf(
        AnnouncementEntity(
            announcement.announcementId,
            announcement.source,
            announcement.sourceName,
            announcement.publisherName,
            announcement.title,
            announcement.body,
            announcement.level,
            announcement.publishedAt,
            announcement.expireAt,
            announcement.readAt,
            announcement.ackedAt,
            announcement.coverUrl,
        )
    )
    announcementDao.upsertRows(list)
}

/**
 * Hands the entity over without conversion.
 */
internal fun RoomImDatabase.upsertConversationBlock(entity: ConversationEntity): suspend () -> Unit = {
    convDao.upsert(entity)
}

/**
 * Arguments are positional, so this order must match the constructor of DriveTransferEntity. A
 * mismatch would silently swap fields of the same type.
 */
internal fun RoomImDatabase.upsertDriveTransferBlock(transfer: DriveTransfer): suspend () -> Unit = {
    val entity = DriveTransferEntity(
        transfer.taskId,
        transfer.direction,
        transfer.state,
        transfer.localPath,
        transfer.name,
        transfer.size,
        transfer.parentId,
        transfer.onConflict,
        transfer.holdId,
        transfer.sha256,
        transfer.objectKey,
        transfer.uploadId,
        transfer.parts,
        transfer.nodeId,
        transfer.versionId,
        transfer.doneBytes,
        transfer.errorCode,
        transfer.createdAt,
        transfer.updatedAt,
    )
    driveDao.upsert(entity)
}

/** Returns true when at least one member row was changed. */
internal fun RoomImDatabase.updateGroupMemberBlock(member: GroupMember): suspend () -> Boolean = {
    groupDao.updateMember(member.groupId, member.userId, member.nickname, member.role, member.mutedUntil) > 0
}

/**
 * Builds the latest message per conversation: rows of the first query fill the map,
 * then rows of the second query replace them with their highest localId per conversation.
 */
@Suppress("UNCHECKED_CAST")
internal fun RoomImDatabase.lastMessagesBlock(): suspend () -> HashMap<Long, Any?> = {
    val map = HashMap<Long, Any?>()
    val firstRows = performSuspending((messageDao as MessageDao_Impl).__db, true, false, AppDaoImplLambda1(16)) as Iterable<MessageEntity>
    for (entity in firstRows) {
        // Runs first so that conversations absent from the second query still get an entry.
        map[entity.cid] = entity.toModel()
    }
    val secondRows = performSuspending((messageDao as MessageDao_Impl).__db, true, false, AppDaoImplLambda1(18)) as Iterable<MessageEntity>
    for ((cid, entities) in secondRows.groupBy { it.cid }) {
        // Overrides the first query's entry: rows with localId 3 and 7 for one cid leave the
        // localId 7 row. groupBy yields only non-empty lists, so maxBy cannot throw.
        map[cid] = entities.maxBy { it.localId }.toModel()
    }
    map
}

/** Sets bit 1 of the message's local flags. */
internal fun RoomImDatabase.setLocalFlagBlock(entity: MessageEntity) = suspend {
    // The or keeps every other flag bit, so applying it twice gives the same result.
    messageDao.update(entity.copy(localFlags = entity.localFlags or 1))
}
