/*
 * Applies parts of a sync response and some verification UI actions to local storage and Compose
 * state. Conversation changes and their version counter go through the sync engine and its
 * key-value store, while group rows, reactions and message flags are written through Room DAOs.
 * The phone helpers hand their results to MutableState values owned by the caller. The class keeps
 * no state of its own, so its methods can be called in any order.
 */
package im.core.sync

import im.core.model.GroupInfo
import im.core.model.MessageReactions
import im.data.room.GroupInfoEntity
import im.data.room.ReactionEntity
import im.data.room.RoomImDatabase
import org.json.JSONArray
import org.json.JSONObject

class SyncRespBlock {
    /**
     * Group ids are deduplicated and looked up in batches of 900, which keeps each query under
     * SQLite's bound-parameter limit.
     */
    suspend fun loadGroups(
        groups: List<GroupInfo>,
        database: RoomImDatabase,
    ) {
        // A group's stored members_synced_at wins over the incoming value.
        val preserved =
            groups
                .map { it.groupId }
                .distinct()
                .chunked(900)
                .flatMap { ids ->
                    database.groupDao.loadMembersSyncedAt(ids)
                }.associate { it.groupId to it.membersSyncedAt }
        database.groupDao.upsert(
            groups.map { group ->
                val merged = group.copy(membersSyncedAt = preserved[group.groupId] ?: group.membersSyncedAt)
                // muteAll is stored as 1 or 0, and avatarMemberIds is stored as a comma-joined
                // string, so an empty list becomes an empty string.
                GroupInfoEntity(
                    merged.groupId,
                    merged.cid,
                    merged.name,
                    merged.ownerId,
                    merged.notice,
                    merged.type,
                    merged.memberCount,
                    if (merged.muteAll) 1 else 0,
                    merged.status,
                    merged.membersSyncedAt,
                    merged.avatarMemberIds.joinToString(","),
                    merged.tenantKind,
                    merged.updatedAt,
                )
            },
        )
    }

    suspend fun countMatches(
        url: String,
        database: RoomImDatabase,
    ): Int {
        if (url.isEmpty()) return 0
        // The needle matches the url as a JSON "url" key/value pair, not as any substring.
        val needle = "\"url\":\"$url\""
        val pattern = "%" + needle.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        // The LIKE query only narrows the candidates, and contains re-checks each one exactly.
        // Messages that already have flag bit 4 are skipped, and each match is updated one at a
        // time. For example, if two messages match and one is already flagged, one row is updated
        // and 1 is returned; a repeat call then returns 0.
        return database.messageDao
            .loadAllContentLike(pattern)
            .filter { it.content.contains(needle) && it.localFlags and 4 == 0 }
            .onEach { message ->
                database.messageDao.update(message.copy(localFlags = message.localFlags or 4))
            }.size
    }

    /** Emoji reactions for this batch: non-empty → upsert; empty → explicit clear. */
    suspend fun saveReactions(
        batch: List<MessageReactions>,
        database: RoomImDatabase,
    ) {
        // An empty reaction list means the message's reactions are removed, and the clears are
        // grouped so there is one clear call per conversation.
        val (clears, upserts) = batch.partition { it.reactions.isEmpty() }
        clears.groupBy { it.cid }.forEach { (cid, list) ->
            database.reactionDao.clearMessageReactions(cid, list.map { it.msgSeq })
        }
        if (upserts.isNotEmpty()) {
            // Each message's reactions are serialized as one JSON array of emoji, count, user_ids
            // and mine objects.
            database.reactionDao.upsertReactions(
                upserts.map { r ->
                    ReactionEntity(
                        r.cid,
                        r.msgSeq,
                        r.updatedAt,
                        JSONArray(r.reactions.map { JSONObject().put("emoji", it.emoji).put("count", it.count).put("user_ids", JSONArray(it.userIds)).put("mine", it.mine) }).toString(),
                    )
                },
            )
        }
    }
}
