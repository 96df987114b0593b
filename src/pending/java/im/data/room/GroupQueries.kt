/*
 * Reads and writes groups, group members and messages through the room's DAOs, turning stored
 * entities into models. The observe functions re-query on every `groupVersion` emission, pass
 * through `room.guarded`, and drop repeated equal results with `distinctUntilChanged`. Every write
 * goes through `room.write` or `room.atomicWrite`, tagged with a table and a set of affected
 * conversation ids, or null for group writes. Message reads mostly go straight to the DAO, though
 * a few sort or filter in Kotlin first.
 */
package im.data.room

import im.app.AppGraph
import im.core.model.GroupInfo
import im.core.model.GroupMember
import im.core.model.Message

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
            room.groupDao.upsert(groups.map(GroupInfoEntity::fromModel))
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
        types: Set<Int>,
    ): List<Message> {
        if (types.isEmpty()) return emptyList()
        // A list fixes the order, so the bound arguments line up with the placeholders.
        val kindList = types.toList()
        val marks = buildString { AppGraph.appendPlaceholders(this, kindList.size) }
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

    suspend fun byLocalId(localId: Long): Message? =
        room.messageDao.byLocalId(localId)?.toModel()

    /** Write back one message. */
    suspend fun update(message: Message) {
        // The write is scoped to the conversation id of this one message.
        room.write(RoomImDatabase.Table.MESSAGE, setOf(message.cid)) {
            room.messageDao.update(MessageEntity.fromModel(message))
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
    suspend fun upsertFromServer(messages: ArrayList<Message>) {
        // The scope is the set of distinct conversation ids among the incoming messages.
        room.atomicWrite(RoomImDatabase.Table.MESSAGE, messages.mapTo(HashSet()) { it.cid }) {
            room.messageDao.upsertFromServer(messages.map(MessageEntity::fromModel))
        }
    }

    /**
     * `groupId` serves as the conversation id that this write is scoped to.
     */
    suspend fun markRevoked(groupId: Long, messageId: Long) =
        room.atomicWrite(RoomImDatabase.Table.MESSAGE, setOf(groupId)) {
            room.messageDao.markRevoked(groupId, messageId)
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

    /** Atomically replace the group's member list. */
    suspend fun replaceMembers(groupId: Long, members: ArrayList<GroupMember>, selfId: Long) =
        room.atomicWrite(RoomImDatabase.Table.GROUP, null) {
            room.groupDao.replaceMembers(groupId, members, selfId)
        }

    /**
     * This uses `write`, not `atomicWrite` as `replaceMembers` does.
     */
    suspend fun invalidateMembers(groupId: Long) =
        room.write(RoomImDatabase.Table.GROUP, null) {
            room.groupDao.invalidateMembers(groupId)
        }

    /**
     * An empty path returns false without querying.
     */
    suspend fun localPathInUse(groupId: Long, path: String): Boolean =
        path.isNotEmpty() && room.messageDao.localPathInUse(path, groupId)

    suspend fun recentFiles(limit: Int): List<Message> =
        room.messageDao.recentFiles(limit).map { it.toModel() }
}
