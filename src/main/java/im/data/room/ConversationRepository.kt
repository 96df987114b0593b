/*
 * Maps conversation rows from the DAO to domain models, and maps domain models back to entities
 * for upserts. The observe methods run a fresh query every time convVersion emits. Each read goes
 * through the suspend all or get methods, so every version tick costs one database query per
 * collector, and any result equal to the previous one is dropped.
 */
package im.data.room

import im.core.model.Conversation
import im.data.room.RoomImDatabase.Table
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class ConversationRepository(private val database: RoomImDatabase) {
    val allMemo = RoomImDatabase.PerVersion { all() }

    suspend fun all(): List<Conversation> =
        database.convDao.all().map { it.toModel() }

    suspend fun get(cid: Long): Conversation? =
        database.convDao.get(cid)?.toModel()

    /**
     * Each convVersion emission reloads this one row by cid; a tick that leaves it unchanged emits
     * nothing, and a missing row yields null, emitted once until it appears.
     */
    fun observe(cid: Long): Flow<Conversation?> = database.guarded(
        database.convVersion
            .map { get(cid) }
            .distinctUntilChanged(),
    )

    /**
     * Reloads the whole list on every tick, even when only another row changed; an equal list is
     * not re-emitted.
     */
    fun observeAll(): Flow<List<Conversation>> = database.guarded(
        database.convVersion
            .map { all() }
            .distinctUntilChanged(),
    )

    suspend fun upsert(c: Conversation) {
        // Boolean flags are stored as 0/1 columns; the preview is reset and marked dirty.
        val entity = ConversationEntity(
            cid = c.cid,
            type = c.type.value,
            peerId = c.peerId,
            groupId = c.groupId,
            syncedSeq = c.syncedSeq,
            minSeq = c.minSeq,
            remoteMaxSeq = c.remoteMaxSeq,
            minVisibleSeq = c.minVisibleSeq,
            retainedFromSeq = c.retainedFromSeq,
            hasMoreHistory = if (c.hasMoreHistory) 1 else 0,
            readSeq = c.readSeq,
            peerReadSeq = c.peerReadSeq,
            mentionSeq = c.mentionSeq,
            isTop = if (c.isTop) 1 else 0,
            isMuted = if (c.isMuted) 1 else 0,
            isDeleted = if (c.isDeleted) 1 else 0,
            isMember = if (c.isMember) 1 else 0,
            markedUnread = if (c.markedUnread) 1 else 0,
            version = c.version,
            lastMsgSeq = c.lastMsgSeq,
            lastMsgTs = c.lastMsgTs,
            lastMsgSummary = "",
            lastMsgStatus = 1,
            draft = c.draft,
            draftTs = c.draftTs,
            updatedAt = c.updatedAt,
            leftLocally = if (c.leftLocally) 1 else 0,
            archiveDays = c.archiveDays,
        )
        // The entity is built before entering the write block, so only the DAO call runs inside
        // it.
        database.write(Table.CONVERSATION, null) {
            database.convDao.upsert(entity)
        }
    }

    /** Rewrites one conversation with [change]; a missing row is left missing. */
    private suspend fun update(cid: Long, change: (Conversation) -> Conversation): Conversation? = database.transaction {
        // Read and write share one transaction, so a concurrent write to the row is not lost.
        val c = get(cid) ?: return@transaction null
        val next = change(c)
        if (next != c) upsert(next)
        next
    }

    /**
     * Moves the own read position up to [seq], capped at the newest known seq, and clears a
     * marked-unread flag. Returns the seq to report to the server, or 0 when nothing moved.
     */
    suspend fun markRead(cid: Long, seq: Long): Long = database.transaction {
        val c = get(cid) ?: return@transaction 0L
        val target = minOf(seq, maxOf(c.remoteMaxSeq, c.lastMsgSeq))
        val moved = target > c.readSeq
        if (!moved && !c.markedUnread) return@transaction 0L
        upsert(c.copy(readSeq = maxOf(c.readSeq, target), markedUnread = false))
        if (moved) target else 0L
    }

    /** The server says this account is no longer in the conversation. */
    suspend fun markLeft(cid: Long) {
        update(cid) { it.copy(isMember = false) }
    }

    suspend fun setMember(cid: Long, member: Boolean) {
        update(cid) { it.copy(isMember = member) }
    }

    /** Takes the last message fields from the newest visible local message. */
    suspend fun recomputeFromLocal(cid: Long) {
        val last = database.messages.lastVisible(cid)
        update(cid) {
            it.copy(
                lastMsgSeq = maxOf(it.lastMsgSeq, last?.msgSeq ?: 0L),
                lastMsgTs = last?.let { m -> if (m.ts > 0) m.ts else m.createdAt } ?: it.lastMsgTs,
            )
        }
    }

    /** Moves syncedSeq forward to [seq]; it never moves back. */
    suspend fun advanceSyncedSeq(cid: Long, seq: Long) {
        update(cid) { it.copy(syncedSeq = maxOf(it.syncedSeq, seq)) }
    }

    suspend fun updateSyncedSeq(cid: Long, seq: Long) {
        update(cid) { it.copy(syncedSeq = seq) }
    }

    suspend fun setDraft(cid: Long, text: String) {
        update(cid) { it.copy(draft = text, draftTs = if (text.isEmpty()) 0L else System.currentTimeMillis()) }
    }

    suspend fun saveDraft(cid: Long, text: String) = database.transaction { setDraft(cid, text) }
}
