/*
 * Re-fetches single messages by sequence number, recomputes a conversation's last-message
 * pointers, resets a conversation after membership loss, and persists the set of unconfirmed read
 * sequences. Conversation changes come back as copies rather than being stored here. The three
 * read collections are guarded by the `lock` monitor, while key-value writes run under
 * `unconfirmedMutex`, so the monitor is held only for an in-memory snapshot.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.model.Conversation
import im.core.model.ImLog
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncEngine(
    val db: RoomImDatabase,
    val messageApi: AppApi,
) {
    /**
     * Monitor held while the pending, reported and postponed reads are snapshotted in
     * saveUnconfirmed.
     */
    val lock = Any()
    val pendingReads = HashMap<Long, ReadIntent>()
    val reportedReads = HashSet<Long>()
    // Postponed confirmed reads to re-report.
    val reReports = ArrayDeque<Long>()
    // reads_unconfirmed mirror: single writer under the mutex, with a
    // sorted-snapshot no-op check against the last value written.
    val unconfirmedMutex = Mutex()
    /**
     * Set only after a put returns, so a failed write leaves it stale and the next call writes
     * again.
     */
    var savedUnconfirmed: String? = null

    // API errors 4000, 4001 and 4008 or an empty page → GONE; other
    // failures → RETRY; a stored page → DONE, otherwise GONE.
    suspend fun refetch(
        conversationId: Long,
        seq: Long,
    ): Refetch {
        // A non-positive seq counts as nonexistent and skips the network call.
        if (seq <= 0) return Refetch.GONE
        val items =
            try {
                val response = messageApi.range(conversationId, seq, seq)
                // The range is seq..seq, and the filter still drops any returned item with another
                // seq.
                response.filter { it.msgSeq == seq }
            } catch (e: CancellationException) {
                // Must come before the generic catch, or cancellation would be logged and reported
                // as RETRY.
                throw e
            } catch (e: ApiException) {
                ImLog.w("SyncEngine", "refetch cid=$conversationId seq=$seq failed: ${e.code}")
                val code = e.code
                return if (
                    code == 4000 || code == 4001 ||
                    code == 4008
                ) {
                    Refetch.GONE
                } else {
                    Refetch.RETRY
                }
            } catch (e: Exception) {
                ImLog.w("SyncEngine", "refetch cid=$conversationId seq=$seq failed", e)
                return Refetch.RETRY
            }
        if (items.isEmpty()) return Refetch.GONE
        // flushSignals runs only after the transaction returns; storeMessages returning false
        // gives GONE.
        val stored = db.transaction { storeMessages(conversationId, items) }
        flushSignals()
        return if (stored) Refetch.DONE else Refetch.GONE
    }

    // Points the last-message seq and time at the last visible message;
    // without one, only the last-message seq is reset.
    suspend fun refreshLast(conversation: Conversation): Conversation {
        val tail =
            db.messages.lastVisible(conversation.cid)
                ?: return conversation.copy(
                    lastMsgSeq = 0L,
                )
        return conversation.copy(
            lastMsgSeq = tail.msgSeq,
            lastMsgTs = maxOf(conversation.lastMsgTs, tail.displayTime),
        )
    }

    // Hides the conversation's messages, clears its reactions and gaps, and
    // moves the sync pointers up to the new floor (never below the previous
    // one or the baseline); remoteMaxSeq never drops below the floor.
    suspend fun restartAsNonMember(
        conversation: Conversation,
        baseline: Long,
    ): Conversation {
        val conversationId = conversation.cid
        db.messages.hide(conversationId)
        db.reactions.clear(conversationId)
        db.gaps.expire(conversationId)
        val previousFloor = maxOf(conversation.minVisibleSeq, conversation.retainedFromSeq)
        // Example: minVisibleSeq 10, retainedFromSeq 30 gives previousFloor 30; baseline 25 keeps
        // floor 30 with hasMoreBefore false, while baseline 40 gives floor 40 with hasMoreBefore
        // true.
        val floor = maxOf(previousFloor, baseline)
        return conversation.copy(
            syncFromSeq = floor,
            syncedUpToSeq = floor,
            remoteMaxSeq = maxOf(conversation.remoteMaxSeq, floor),
            newMessageCount = 0L,
            hasMoreBefore = floor > previousFloor,
            lastMsgSeq = 0L,
        )
    }

    // Single-writer mirror of pending, reported and postponed reads. An
    // unchanged snapshot skips the write.
    suspend fun saveUnconfirmed() {
        try {
            unconfirmedMutex.withLock {
                // A false result skips the save, and the return releases the mutex.
                if (!loadUnconfirmedLocked()) return
                val snapshot: List<Long>
                synchronized(lock) {
                    // The set union removes duplicates, and sorting makes the string independent
                    // of iteration order: pending {7}, reported {3}, postponed [7, 5] give
                    // "[3,5,7]".
                    snapshot = (pendingReads.keys + reportedReads + reReports).sorted()
                }
                val joined = snapshot.joinToString(",", prefix = "[", postfix = "]")
                if (joined == savedUnconfirmed) return
                db.kv.put("reads_unconfirmed", joined)
                savedUnconfirmed = joined
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Non-cancellation failures are only logged, so the method never throws them to its
            // caller.
            ImLog.w("SyncEngine", "save reads_unconfirmed failed", e)
        }
    }

    enum class Refetch { DONE, GONE, RETRY }
}
