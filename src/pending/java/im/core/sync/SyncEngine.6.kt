/*
 * Coordinates per-conversation pulls and applies server data to the local database. Pull
 * bookkeeping lives in queued, running and dirty, which are only touched under lock, while states
 * is a concurrent map written outside it. Requests enter through enqueuePulls or checkGapAfter, a
 * pull is finished with endPull or dropped with cancelPull, and server conversations are committed
 * in a transaction before signals are flushed and a follow-up pull may be queued. absorb walks the
 * stored seqs of a conversation to find how far they run without a hole.
 */
package im.core.sync

import im.core.model.Conversation
import im.core.protocol.CardUpdateContent
import im.core.protocol.ServerConversation
import im.core.protocol.ServerMessage
import im.data.room.RoomImDatabase
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.internal.ContextScope

class SyncEngine(
    val db: RoomImDatabase,
    val scope: ContextScope,
    val lock: Any,
    val queued: LinkedHashMap<Long, Long>,
    val running: LinkedHashMap<Long, Job>,
    val dirty: HashSet<Long>,
    val states: ConcurrentHashMap<Long, SyncState>,
    val late: LateTargets,
) {
    /**
     * Walks forward from [from] over the stored seqs of [cid], stepping over known gaps and
     * reading the stored seqs 200 at a time. Returns the last seq reached before a missing one.
     */
    suspend fun absorb(cid: Long, from: Long): Long {
        val gaps = db.gaps.of(cid)
        var start = from
        while (true) {
            // Step over known gaps before reading the next window of stored seqs.
            while (true) {
                // Loops so that back-to-back gaps are all skipped before the next read.
                val gap = absorbGapAt(start + 1, gaps) ?: break
                start = gap.toSeq
            }
            // The window covers start + 1 through start + 200, both ends included.
            val seqs = db.messages.seqsIn(cid, start + 1, start + 200L)
            var end = start
            var hitGap = false
            // Only a contiguous run counts: with start 10 and stored seqs 11, 12 and 14, end stops
            // at 12.
            while (true) {
                val next = end + 1
                if (next !in seqs) break
                end = next
                // Stopping here lets the outer loop skip the gap and read a fresh window from its
                // end.
                if (absorbGapAt(end + 1, gaps) != null) {
                    hitGap = true
                    break
                }
            }
            // A full window or a gap right after the last stored seq means there may be more.
            if (!hitGap && end - start < 200L) return end
            // For example, a fully stored window 11..210 gives end 210, and the next read starts
            // at 211.
            start = end
        }
    }

    /** Hands a parsed card update to [late] when its target isn't ordered after the message. */
    suspend fun applyCardUpdate(msg: ServerMessage, targets: Map<Long, Long>) {
        // Content that fails to parse is ignored rather than thrown.
        val update = runCatching { CardUpdateContent.parse(msg.content) }.getOrNull() ?: return
        if (update.targetSeq <= 0 || update.card.content.isEmpty()) return
        // A target absent from targets counts as 0, which passes the check below for any
        // non-negative msgSeq.
        val cardTargetSeq = targets[update.targetSeq] ?: 0L
        if (cardTargetSeq <= msg.msgSeq) {
            late.replaceCardFrom(msg.cid, update)
        }
    }

    /**
     * Stores a conversation returned by the server and queues a pull for it when the
     * transaction reports that one is needed.
     */
    suspend fun applyRemoteConversation(conv: ServerConversation) {
        val enqueue = db.transaction { SyncApply.applyRemoteConversation(db, conv) }
        // Signals are flushed only after the transaction has returned.
        flushSignals()
        if (enqueue) enqueuePulls(listOf(conv.cid))
    }

    /** Drops any queued or running pull for [cid] and sets its state back to idle. */
    fun cancelPull(cid: Long) {
        // The removed Job leaves the lock as the block's result and is cancelled outside it.
        val job = synchronized(lock) {
            queued.remove(cid)
            dirty.remove(cid)
            running.remove(cid)
        }
        job?.cancel()
        // The state is reset even when nothing was queued or running.
        states[cid] = SyncState.IDLE
    }

    /**
     * Clears the marked-unread flag locally when the user opens the conversation, then
     * notifies the server and applies the conversation it returns.
     */
    suspend fun clearMarkedUnreadOnOpen(cid: Long, notify: suspend () -> ServerConversation) {
        // A null result means nothing was cleared, so the server is not notified.
        val unreadEnd = db.transaction { SyncReadPolicy.clearMarkedLocally(db, cid) } ?: return
        val conv = try {
            notify()
        } catch (cancelled: CancellationException) {
            // Cancellation passes through untouched.
            throw cancelled
        } catch (e: Exception) {
            // The notify failed: record it locally before rethrowing.
            db.transaction { SyncReadPolicy.floorPendingUnread(db, cid, unreadEnd) }
            throw e
        }
        applyRemoteConversation(conv)
    }

    /** Removes the pull for [cid] from the running set and records [finalState]. */
    fun endPull(cid: Long, finalState: SyncState) {
        // Clearing dirty here discards re-pull requests that arrived while this pull ran.
        synchronized(lock) { dirty.remove(cid); running.remove(cid) }
        states[cid] = finalState
    }

    /**
     * When [latest] is not contiguous with [lastSeq] and the conversation isn't synced up to the
     * server, a gap of at most 3 messages is caught up in the background; a larger one queues a pull.
     */
    suspend fun checkGapAfter(conv: Conversation, latest: Long, lastSeq: Long) {
        // For example, lastSeq 7 and latest 8 are contiguous and return here.
        if (latest <= lastSeq + 1 || conv.syncedSeq >= conv.remoteMaxSeq) return
        // For example, lastSeq 7 and latest 10 leave 2 missing (8 and 9), few enough for the
        // background catch-up.
        val missingCount = latest - lastSeq - 1
        if (missingCount <= 3) {
            val cid = conv.cid
            // runCatching keeps catch-up failures from reaching scope.
            scope.launch { runCatching { fetchPreviousCatchUp(cid) } }
        } else {
            enqueuePulls(listOf(conv.cid))
        }
    }

    /**
     * Queues pulls for the given conversations; one already running is marked dirty instead of
     * getting a second entry.
     */
    suspend fun enqueuePulls(chatIds: List<Long>) {
        if (chatIds.isEmpty()) return
        // Record each conversation's last activity (0 if unknown) with its queued pull.
        // A single pull looks up just that conversation instead of loading all of them.
        val tips = if (chatIds.size == 1) {
            val only = chatIds[0]
            mapOf(only to (db.conversations.get(only)?.lastActivity ?: 0L))
        } else {
            db.conversations.all().associate { it.cid to it.lastActivity }
        }
        synchronized(lock) {
            for (cid in chatIds) {
                // Re-queuing a cid already in queued updates its tip but keeps its place in the
                // LinkedHashMap's insertion order.
                if (cid in running) dirty.add(cid) else queued[cid] = tips[cid] ?: 0L
            }
        }
        // pump is called after the lock is released.
        pump()
    }

}
