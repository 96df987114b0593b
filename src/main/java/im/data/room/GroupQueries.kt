/*
 * Reads and writes groups, group members and messages through the room's DAOs, turning stored
 * entities into models. The observe functions re-query on every `groupVersion` emission, pass
 * through `room.guarded`, and drop repeated equal results with `distinctUntilChanged`. Every write
 * goes through `room.write` or `room.atomicWrite`, tagged with a table and a set of affected
 * conversation ids, or null for group writes. Message reads mostly go straight to the DAO, though
 * a few sort or filter in Kotlin first.
 */
package im.data.room

import androidx.room.util.appendPlaceholders
import androidx.room.util.appendPlaceholders
import im.core.model.GroupInfo
import im.core.model.GroupMember
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.protocol.ServerMessage
import im.core.sync.toLocal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Group and message queries over [RoomImDatabase]. */
class GroupQueries(private val room: RoomImDatabase) {

    /** Group list, computed once per `groupVersion`. */
    val allMemo = RoomImDatabase.PerVersion {
        room.groupDao.all().map(GroupInfoEntity::toModel)
    }

    /** Group list stream, re-read whenever `groupVersion` changes. */
    fun observeAll(): Flow<List<GroupInfo>> = room.guarded(room.groupVersion.map { version ->
        allMemo.get(version)
    }.distinctUntilChanged())

    /**
     * Returns null when no group row has this id.
     */
    suspend fun get(groupId: Long): GroupInfo? = room.groupDao.byId(groupId)?.toModel()

    /**
     * Any group change bumps the version, so this re-reads even when another group changed;
     * `distinctUntilChanged` hides results that did not change.
     */
    fun observe(groupId: Long): Flow<GroupInfo?> = room.guarded(room.groupVersion.map {
        get(groupId)
    }.distinctUntilChanged())

    /**
     * Members follow `groupVersion` because member writes below are tagged with `Table.GROUP`.
     */
    fun observeMembers(groupId: Long): Flow<List<GroupMember>> = room.guarded(room.groupVersion.map {
        members(groupId)
    }.distinctUntilChanged())

    /** Server-authoritative upsert of synced groups. */
    suspend fun upsert(groups: List<GroupInfo>) =
        room.atomicWrite(RoomImDatabase.Table.GROUP, null) {
            room.groupDao.upsert(groups.map(GroupInfoEntity.Companion::fromModel))
        }

    /**
     * A negative `afterSeq` is clamped, so -5 is queried as 0.
     */
    suspend fun confirmedAfter(groupId: Long, afterSeq: Long, limit: Int): List<Message> =
        room.messageDao.confirmedAfter(groupId, maxOf(afterSeq, 0L), limit).map { it.toModel() }

    /** Newest [limit] rows across the given conversations: each conversation's own
     *  newest rows are queried and merged in Kotlin. */
    suspend fun latestAcross(groupIds: Collection<Long>, limit: Int): List<Message> {
        // An empty id set or a non-positive limit returns without querying.
        if (groupIds.isEmpty() || limit <= 0) return emptyList()
        // Each conversation supplies up to `limit` of its own newest rows, so every row in the
        // overall newest `limit` is among them; `distinct` avoids fetching one conversation twice.
        val rows = groupIds.distinct().flatMap { groupId ->
            room.messageDao.messages(groupId, limit)
        }
        // The newest rows are picked in descending order, then re-sorted ascending. With limit 2
        // and `createdAt` values 5, 9 and 7, the first sort keeps 9 and 7, and the result comes
        // back as 7, 9.
        return rows.sortedWith(
            compareByDescending<MessageEntity> { it.createdAt }
                .thenByDescending { it.msgSeq }
                .thenByDescending { it.localId },
        ).take(limit).sortedWith(
            compareBy<MessageEntity> { it.createdAt }
                .thenBy { it.msgSeq }
                .thenBy { it.localId },
        ).map { it.toModel() }
    }

    /** Newest rows between [afterSeq] and [beforeSeq], at most [limit]. */
    suspend fun newestBetween(
        groupId: Long,
        afterSeq: Long,
        beforeSeq: Long,
        limit: Int,
    ): List<Message> {
        // An empty range returns nothing; afterSeq 10 with beforeSeq 10 is an example.
        if (beforeSeq <= afterSeq || limit <= 0) return emptyList()
        return room.messageDao
            .newestBetween(groupId, afterSeq, beforeSeq, limit)
            .map { it.toModel() }
    }

    /** Rows of the given message types, in conversation order. */
    suspend fun ofTypes(
        groupId: Long,
        types: Set<String>,
    ): List<Message> {
        if (types.isEmpty()) return emptyList()
        // A list fixes the order, so the bound arguments line up with the placeholders.
        val kindList = types.toList()
        val marks = StringBuilder().also { appendPlaceholders(it, kindList.size) }
        // Rows with status 3 are left out, and rows with `msg_seq` 0 sort after all sequenced
        // rows; seqs 0, 4 and 2 come back as 2, 4, 0.
        val sql =
            "SELECT * FROM message WHERE cid = ? AND status != 3" +
                " AND msg_type IN ($marks)\n" +
                "           ORDER BY CASE WHEN msg_seq = 0 THEN 1 ELSE 0 END, msg_seq, " +
                "created_at, local_id"
        return room.messageDao.byTypes(groupId, sql, kindList).map { it.toModel() }
    }

    suspend fun pending(): List<Message> =
        room.messageDao.pending().map { it.toModel() }

    /** Queued outgoing messages, re-read on every message write. */
    fun observePending(): Flow<List<Message>> = room.guarded(room.msgVersion.map { pending() }.distinctUntilChanged())

    /** Stores a new message of this device; returns its local id. */
    suspend fun insert(message: Message): Long =
        room.write(RoomImDatabase.Table.MESSAGE, setOf(message.cid)) { room.messageDao.insert(message.toEntity()) }

    /** Drops one message of this device that the server never got. */
    suspend fun deleteLocal(localId: Long) = room.messageDao.deleteByLocalId(localId)

    suspend fun byLocalId(localId: Long): Message? =
        room.messageDao.byLocalId(localId)?.toModel()

    /** Write back one message. */
    suspend fun update(message: Message) {
        // The write is scoped to the conversation id of this one message.
        room.write(RoomImDatabase.Table.MESSAGE, setOf(message.cid)) {
            room.messageDao.update(message.toEntity())
        }
    }

    /**
     * `latestRows` is asked for at most one row, so the result is null when the conversation has
     * no rows.
     */
    suspend fun lastVisible(groupId: Long): Message? =
        room.latestRows(groupId, 1).lastOrNull()?.toModel()

    /** Newest [limit] rows of the conversation. */
    suspend fun latest(groupId: Long, limit: Int): List<Message> =
        room.latestRows(groupId, limit).map { it.toModel() }

    /**
     * `toSet` drops any duplicate sequence numbers.
     */
    suspend fun seqsIn(groupId: Long, fromSeq: Long, toSeq: Long): Set<Long> =
        room.messageDao.seqsIn(groupId, fromSeq, toSeq).toSet()

    suspend fun bySeq(groupId: Long, seq: Long): Message? =
        room.messageDao.bySeq(groupId, seq)?.toModel()

    /** Write messages received from the server. */
    suspend fun upsertFromServer(messages: List<Message>) {
        // The scope is the set of distinct conversation ids among the incoming messages.
        room.atomicWrite(RoomImDatabase.Table.MESSAGE, messages.mapTo(HashSet()) { it.cid }) {
            room.upsertFromServer(messages)
        }
    }

    /**
     * `groupId` serves as the conversation id that this write is scoped to.
     */
    suspend fun markRevoked(groupId: Long, messageId: Long) =
        room.atomicWrite(RoomImDatabase.Table.MESSAGE, setOf(groupId)) {
            GapDeleteSteps.markSeqDone(room, groupId, messageId)
        }

    suspend fun members(groupId: Long): List<GroupMember> =
        room.groupDao.members(groupId).map {
            GroupMember(
                groupId = it.groupId,
                userId = it.userId,
                role = it.role,
                nickname = it.nickname,
                joinedAt = it.joinedAt,
                mutedUntil = it.mutedUntil,
            )
        }

    /** Atomically replace the group's member list, stamping the sync time [syncedAt]. */
    suspend fun replaceMembers(groupId: Long, members: List<GroupMember>, syncedAt: Long) =
        room.atomicWrite(RoomImDatabase.Table.GROUP, null) {
            room.groupDao.clearMembers(groupId)
            room.groupDao.upsertMembers(members.map { GroupMemberEntity(it.groupId, it.userId, it.role, it.nickname, it.joinedAt, it.mutedUntil) })
            room.groupDao.setMembersSyncedAt(groupId, syncedAt)
        }

    /** Writes one member row, as the server last reported it. */
    suspend fun upsertMember(member: GroupMember) =
        room.atomicWrite(RoomImDatabase.Table.GROUP, null) {
            room.groupDao.upsertMembers(listOf(GroupMemberEntity(member.groupId, member.userId, member.role, member.nickname, member.joinedAt, member.mutedUntil)))
        }

    /**
     * A member that left keeps no row, so the member list is refetched on its next use; the
     * nickname stays in the messages that name it.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun markMemberLeft(groupId: Long, userId: Long, nickname: String) =
        room.atomicWrite(RoomImDatabase.Table.GROUP, null) {
            val rows = room.groupDao.members(groupId)
            rows.firstOrNull { it.userId == userId }?.let {
                room.groupDao.clearMembers(groupId)
                room.groupDao.upsertMembers(rows.filter { m -> m.userId != userId })
            }
            room.groupDao.setMembersSyncedAt(groupId, 0L)
        }

    /**
     * This uses `write`, not `atomicWrite` as `replaceMembers` does.
     */
    suspend fun invalidateMembers(groupId: Long) =
        room.write(RoomImDatabase.Table.GROUP, null) {
            room.groupDao.setMembersSyncedAt(groupId, 0L)
        }

    /**
     * An empty path returns false without querying.
     */
    suspend fun localPathInUse(groupId: Long, path: String): Boolean =
        path.isNotEmpty() && room.messageDao.localPathInUse(path, groupId)

    suspend fun recentFiles(limit: Int): List<Message> =
        room.messageDao.recentFiles(limit).map { it.toModel() }

    /** Rewrites the body and signature of the card at [seq]. */
    suspend fun putCard(cid: Long, seq: Long, content: String, sig: String) {
        val row = room.messageDao.bySeq(cid, seq) ?: return
        room.messageDao.update(row.copy(content = content, sig = sig))
    }

    /** How many confirmed messages lie at or after [seq]. */
    suspend fun countFrom(cid: Long, seq: Long): Int = room.messageDao.seqsIn(cid, seq, Long.MAX_VALUE).size

    /** Drops the messages at or below [seq]; seq 0 drops the unsent ones. */
    suspend fun delete(cid: Long, seq: Long) =
        room.atomicWrite(RoomImDatabase.Table.MESSAGE, setOf(cid)) { room.messageDao.deleteRange(cid, seq) }

    /** Drops the messages below the visible start [minVisibleSeq], which is itself invisible. */
    suspend fun deleteBelow(cid: Long, minVisibleSeq: Long) = delete(cid, minVisibleSeq)

    /** Hides every message of [cid] on this device: the conversation restarts empty. */
    suspend fun hide(cid: Long) = delete(cid, Long.MAX_VALUE)

    /** The row of the message this device sent as [clientMsgId] in [cid]. */
    suspend fun byClientId(cid: Long, clientMsgId: String): Message? =
        room.messageDao.loadByCidAndClientMsgId(cid, clientMsgId)?.toModel()

    /** Drops the messages the server does not hold: every sequenced one above [to]. */
    suspend fun deleteGapRowsUpTo(cid: Long, to: Long) =
        room.atomicWrite(RoomImDatabase.Table.MESSAGE, setOf(cid)) { room.messageDao.deleteIndex(cid, to) }

    /** Hides the transcript of one message on this device only. */
    suspend fun hideLocally(localId: Long) {
        val row = room.messageDao.byLocalId(localId) ?: return
        room.write(RoomImDatabase.Table.MESSAGE, setOf(row.cid)) { SetTranscriptHiddenAction(room, row, row.localFlags or 2)() }
    }

    /** Stores a voice message's transcript and shows it again. */
    suspend fun setTranscript(localId: Long, text: String) {
        val row = room.messageDao.byLocalId(localId) ?: return
        room.write(RoomImDatabase.Table.MESSAGE, setOf(row.cid)) {
            room.messageDao.update(row.copy(transcript = text, localFlags = row.localFlags and 2.inv()))
        }
    }

    /** Flags the file messages [localIds] whose local copies were deleted as expired. */
    suspend fun markFilesExpired(localIds: Collection<Long>, @Suppress("UNUSED_PARAMETER") deleted: Collection<String>) {
        for (id in localIds) {
            val row = room.messageDao.byLocalId(id) ?: continue
            room.write(RoomImDatabase.Table.MESSAGE, setOf(row.cid)) {
                room.messageDao.update(row.copy(localPath = "", localFlags = row.localFlags or 4))
            }
        }
    }

    /** Up to [limit] seqs between [afterSeq] and [beforeSeq], both exclusive, still without a signature. */
    suspend fun sigMissingSeqsAfter(cid: Long, afterSeq: Long, beforeSeq: Long, limit: Int): List<Long> =
        room.messageDao.unsignedSeqs(cid, afterSeq, beforeSeq).take(limit)

    /** Marks the unsigned messages from [fromSeq] to [toSeq] as not to be repaired. */
    suspend fun skipSigRepair(cid: Long, fromSeq: Long, toSeq: Long): Int =
        room.atomicWrite(RoomImDatabase.Table.MESSAGE, setOf(cid)) { room.messageDao.markSigSkipped(cid, fromSeq, toSeq) }

    /**
     * Stores a message pushed by the server. Returns the conversation's last seq before it and
     * the conversation as it is now, or null when the message was stored already or the
     * conversation is unknown.
     */
    suspend fun insertIncoming(message: ServerMessage): Pair<Long, im.core.model.Conversation>? {
        val conv = room.conversations.get(message.cid) ?: return null
        if (room.messageDao.bySeq(message.cid, message.msgSeq) != null) return null
        val prevSeq = conv.lastMsgSeq
        upsertFromServer(listOf(message.toLocal()))
        room.conversations.recomputeFromLocal(message.cid)
        return prevSeq to (room.conversations.get(message.cid) ?: conv)
    }
}
