/*
 * Pulls a conversation's missing message history from the server in batches of up to 100 sequence
 * numbers and stores it locally. Per-conversation pull jobs are tracked in running and dirty under
 * lock. runPull loops until the conversation is caught up, not a member, or a batch fails. It then
 * releases its running entry and calls pump. storeHistory writes a fetched batch, then applies
 * revokes and card updates from it.
 */
package im.core.sync

import im.core.model.Conversation
import im.core.model.ImLog
import im.core.protocol.RevokeContent
import im.core.protocol.ServerMessage
import im.data.room.RoomImDatabase
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

class SyncEngine(
    val db: RoomImDatabase,
) {
    /**
     * Guards running and dirty; both are only touched inside synchronized(lock).
     */
    val lock = Any()

    /**
     * Maps a conversation id to its pull job; runPull removes its entry only if it still holds the
     * same job.
     */
    val running = LinkedHashMap<Long, Job>()
    val dirty = HashSet<Long>()

    val late = LateTargets()

    private suspend fun runPull(cid: Long) {
        val job = coroutineContext[Job]
        // Set once endPull/finishPull has taken over the running entry.
        var released = false
        try {
            while (true) {
                // Cleared before reading state, so a mark made during this pass is not lost.
                synchronized(lock) { dirty.remove(cid) }
                val conversation = db.conversations.get(cid)
                if (conversation == null || !conversation.isMember ||
                    conversation.syncedSeq >= conversation.remoteMaxSeq
                ) {
                    // A false result means the pull must continue, so the loop re-reads the
                    // conversation.
                    if (finishPull(cid)) {
                        released = true
                        return
                    }
                    continue
                }
                val from = conversation.syncedSeq + 1
                // With syncedSeq 40 and remoteMaxSeq 200, the batch is 41..140.
                var to = minOf(conversation.syncedSeq + 100, conversation.remoteMaxSeq)
                val present = db.messages.seqsIn(cid, from, to)
                if (from in present) {
                    // The next message is already stored locally; advance past it without pulling.
                    db.transaction { db.conversations.advanceSyncedSeq(cid, from) }
                    continue
                }
                // Stop the batch before the first message already stored locally.
                present.minOrNull()?.let { to = minOf(to, it - 1) }
                when (val result = pullBatch(cid, from, to)) {
                    PullResult.Ok -> Unit
                    PullResult.NotMember -> {
                        db.transaction { db.conversations.setMember(cid, false) }
                        endPull(cid, SyncState.IDLE)
                        released = true
                        return
                    }
                    PullResult.RangeInvalid -> {
                        endPull(cid, SyncState.IDLE)
                        released = true
                        // Runs after endPull, with the entry already released.
                        syncCheck(cid)
                        return
                    }
                    is PullResult.Failed -> {
                        ImLog.sink.log('W', "SyncEngine", "pull cid=$cid [$from,$to] failed", result.error)
                        endPull(cid, SyncState.FAILED)
                        released = true
                        return
                    }
                }
            }
        } finally {
            if (!released) {
                synchronized(lock) {
                    // The identity check keeps a newer job's entry in place; pump runs on every
                    // exit.
                    if (running[cid] === job) running.remove(cid)
                }
            }
            pump()
        }
    }

    private suspend fun storeHistory(conversation: Conversation, messages: ArrayList<ServerMessage>) {
        val cid = conversation.cid
        db.messages.upsertFromServer(messages.map { it.toLocal() })
        reapplyOnLateTargets(cid, messages.map { it.msgSeq }, conversation.remoteMaxSeq)
        for (message in messages.filter { it.type == "revoke" }) {
            // A revoke whose content fails to parse is skipped.
            val content = runCatching { RevokeContent.parse(message.content) }.getOrNull() ?: continue
            db.messages.markRevoked(cid, content.targetSeq)
        }
        // Sorted by sequence so updates apply in order; latest is fetched once for the batch.
        val cardUpdates = messages.filter { it.type == "card_update" }.sortedBy { it.msgSeq }
        if (cardUpdates.isEmpty()) return
        val latest = late.latestCardUpdates(cid)
        for (message in cardUpdates) {
            applyCardUpdate(message, latest)
        }
    }

}
