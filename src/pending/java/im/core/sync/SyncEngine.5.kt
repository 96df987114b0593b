/*
 * Stores a batch of server messages for one conversation and folds their side effects into an
 * updated Conversation copy. Visible messages are upserted, then walked in order to mark revokes,
 * apply card updates, signal group changes and move the read and mention positions. The sequence
 * bounds are then raised, hidden is cleared when needed, and the final copy goes to refreshLast.
 */
package im.core.sync

import im.core.model.ConvType
import im.core.model.Conversation
import im.core.protocol.GroupMembersPayload
import im.core.protocol.Notify
import im.core.protocol.RevokeContent
import im.core.protocol.ServerMessage
import im.core.protocol.SystemContent
import im.core.protocol.decodeJson
import im.data.room.RoomImDatabase
import kotlinx.serialization.json.JsonObject
import kotlin.math.max

class SyncEngine(
    val selfId: Long,
    val db: RoomImDatabase,
    val late: LateTargets
) {
    /**
     * 落库一批服务端消息，处理撤回、卡片更新、群 system 通知、已读与 @ 位置，
     * 推进 remoteMaxSeq / syncedSeq 后刷新会话的最后一条消息。
     */
    private suspend fun storeMessages(conv: Conversation, msgs: List<ServerMessage>, serverMaxSeq: Long?) {
        // Only messages with a seq strictly above minVisibleSeq are stored or processed; every
        // later step uses this filtered list.
        val visible = msgs.filter { it.msgSeq > conv.minVisibleSeq }
        db.messages.upsertFromServer(visible.map { it.toLocal() })
        if (visible.isNotEmpty()) {
            reapplyOnLateTargets(
                conv.cid,
                visible.map { it.msgSeq },
                max(conv.remoteMaxSeq, visible.maxOf { it.msgSeq })
            )
        }

        var c = conv
        // 卡片更新只在本批首次遇到时拉取一次
        var cardUpdates: Map<Long, ServerMessage>? = null
        for (m in visible) {
            if (m.type == "revoke") {
                val content = runCatching { RevokeContent.parse(m.content) }.getOrNull()
                if (content != null) {
                    db.messages.markRevoked(m.cid, content.targetSeq)
                }
            }
            if (m.type == "card_update") {
                val updates = cardUpdates ?: late.latestCardUpdates(m.cid).also { cardUpdates = it }
                applyCardUpdate(m, updates)
            }
            if (m.type == "system" && conv.type == ConvType.GROUP) {
                val code = runCatching { decodeJson(SystemContent.serializer(), m.content).code }.getOrDefault("")
                if (code.startsWith("group.")) {
                    // The flag is false only for the profile codes, so group.name_changed passes
                    // false and any other group code passes true; content that fails to parse
                    // gives an empty code and signals nothing.
                    signalGroup(conv.groupId, code !in PROFILE_CODES)
                }
            }
            if (m.type != "void") {
                if (m.senderId == selfId) {
                    // The user's own messages count as read, and max lets readSeq only move
                    // forward.
                    c = c.copy(readSeq = max(c.readSeq, m.msgSeq))
                } else if (selfId in m.mentionIds || -1L in m.mentionIds) {
                    c = c.copy(mentionSeq = max(c.mentionSeq, m.msgSeq))
                }
            }
        }

        val batchMax = visible.maxOfOrNull { it.msgSeq } ?: 0L
        // With batch max 12, serverMaxSeq null and remoteMaxSeq 10, the result is 12; a larger
        // serverMaxSeq wins even when its messages are not in this batch.
        c = c.copy(remoteMaxSeq = max(c.remoteMaxSeq, max(batchMax, serverMaxSeq ?: 0L)))
        // 有比已同步位置更新的实际消息时取消隐藏
        if (visible.any { it.type != "void" && it.msgSeq > c.syncedSeq }) {
            c = c.copy(hidden = false)
        }
        // With no server max, absorb runs only when the batch holds exactly syncedSeq+1, so
        // syncedSeq 7 needs seq 8; otherwise syncedSeq is kept.
        val synced = if (serverMaxSeq != null) {
            absorb(conv.cid, serverMaxSeq)
        } else if (visible.any { it.msgSeq == c.syncedSeq + 1L }) {
            absorb(conv.cid, c.syncedSeq + 1L)
        } else {
            c.syncedSeq
        }
        // max stops syncedSeq from moving backwards, whatever absorb returns.
        c = c.copy(syncedSeq = max(c.syncedSeq, synced))
        refreshLast(c)
    }

    companion object {
        // 群资料变更的 system code。
        @JvmField
        val PROFILE_CODES = setOf(
            "group.name_changed", "group.notice_changed",
            "group.bot_added", "group.bot_removed", "group.bot_observe"
        )
        /** 从 notify.payload 解出 GroupMembersPayload；解不出返回 null。 */
        @JvmStatic
        fun decodeGroupPayload(n: Notify): GroupMembersPayload? {
            // Returns null when the payload is not a JsonObject or when decoding throws.
            val obj = n.payload as? JsonObject ?: return null
            return runCatching { decodeJson(GroupMembersPayload.serializer(), obj) }.getOrNull()
        }
    }
}
