/*
 * Suspend helpers each read a row, build an updated copy and write it back: advance a
 * conversation's synced sequence, replace one emoji's reaction counts, store fetched messages and
 * set card fields. A missing row ends the call with nothing written.
 */
package im.core.sync

import im.core.model.MessageReactions
import im.core.model.ReactionCount
import im.core.model.Reactions
import im.core.protocol.ServerMessage
import im.data.room.RoomImDatabase
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** runPull 相关的挂起块：同步会话进度、合并表情回应、落库消息、更新卡片状态。 */
internal suspend fun SyncEngine.runPullConversation(cid: Long, fetchedTo: Long) {
    val c = db.conversations.get(cid) ?: return
     val from = c.syncedSeq + 1
     // Only a fetch that starts right after the synced point advances it: syncedSeq 9 gives from
     // 10, so fetchedTo 10 proceeds while fetchedTo 11 returns.
     if (from != fetchedTo) return
     val synced = absorb(cid, fetchedTo)
     db.conversations.upsert(c.copy(syncedSeq = synced))
}

internal suspend fun ReactionSync.runPullReactions(
    cid: Long,
    seq: Long,
    filtered: List<ReactionCount>,
    emoji: String,
) {
    val old = db.reactions.get(cid, seq)?.reactions.orEmpty()
    // Counts for other emojis stay, and this emoji's counts are replaced by filtered, so an empty
    // filtered list drops the emoji.
    val rest = old.filterNot { it.emoji == emoji }
    db.reactions.put(
        listOf(
            MessageReactions(cid, seq, Reactions.ordered(rest + filtered), System.currentTimeMillis()),
        ),
    )
}

internal suspend fun SyncEngine.runPullStore(cid: Long, msgs: List<ServerMessage>, fetchedTo: Long) {
    val c = db.conversations.get(cid) ?: return
    val updated = storeMessages(c, msgs.sortedBy { it.msgSeq }, fetchedTo)
    db.conversations.upsert(updated)
}

// 仅当消息是状态为 1 的卡片时才更新，返回是否已更新
internal suspend fun RoomImDatabase.runPullCard(
    cid: Long,
    seq: Long,
    cardId: String,
    status: String,
): Boolean {
    val m = messageDao.bySeq(cid, seq) ?: return false
        if (m.msgType != "card" || m.status != 1) return false
        messageDao.update(m.copy(content = JsonObject(Carries.parse(m.content) + mapOf("card_id" to JsonPrimitive(cardId), "status" to JsonPrimitive(status))).toString()))
        return true
}
