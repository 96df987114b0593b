/*
 * Keeps each conversation's local messages caught up with the server and reacts to send
 * acknowledgements. Pulls wait in a queue, and pump starts up to three at once: the active
 * conversation goes first, otherwise the one with the highest target. Each pull runs as a job
 * recorded in running. pullBatch fetches a seq range, checks that it is complete, and stores the
 * messages and the cursor together. onSendAck records the confirmation in a transaction and then
 * either queues a catch-up pull or checks for a gap after the acked seq.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.protocol.SendAck
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.FileSystemException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SyncEngine(
    private val conn: ImConnection,
    private val db: RoomImDatabase,
    private val messageApi: AppApi,
    private val onConversationChanged: (Long) -> Unit,
    private val onSignal: (Signal) -> Unit,
    private val scope: CoroutineScope,
) {
    // Guards [queued] and [running] while the pump schedules pulls.
    private val lock = Any()

    // Pending pulls: cid → its target. The highest target is started first.
    private val queued = LinkedHashMap<Long, Long>()

    // Pulls currently in flight.
    private val running = LinkedHashMap<Long, Job>()

    // Per-conversation phase.
    private val states = ConcurrentHashMap<Long, SyncState>()

    // Late `sync` targets for conversations that were pulling; they are
    // reapplied once the pull ends.
    private val late = LateTargets()

    // The conversation the UI is showing. The pump starts its pull first.
    @Volatile
    private var activeCid: Long? = null

    // Fired after a send is acknowledged.
    @Volatile
    var onSendAcked: (() -> Unit)? = null

    /**
     * Everything used after the transaction comes from values captured inside it. That is the
     * confirmed flag and the conversation snapshot paired with the acked seq.
     */
    suspend fun onSendAck(cid: Long, ack: SendAck) {
        // The ack write and the confirmation happen in one transaction.
        var confirmed = false
        val afterCommit = db.transaction {
            confirmed = conn.markSendConfirmed(cid, ack.msgSeq)
            val conv = conv(cid)
            conv?.let { ack.msgSeq to it }
        }
        // This runs before the null check, so the listener fires even when the conversation is not
        // found.
        onSendAcked?.invoke()
        if (afterCommit == null) {
            return
        }
        val (prevMax, conv) = afterCommit
        // A confirmed send only schedules a pull, and only if the member's synced seq is still
        // behind the remote maximum. Signal flushing and the gap check are skipped in that case.
        if (confirmed) {
            if (conv.isMember && conv.syncedSeq < conv.remoteMaxSeq) {
                enqueuePulls(listOf(conv.cid))
            }
            return
        }
        // Signals are flushed only after the transaction has committed.
        flushSignals()
        // The range comes from the read inside the transaction.
        checkGapAfter(conv, ack.msgSeq, prevMax)
    }

    /**
     * Pull one batch and expect *every* seq in `from..to`.
     *
     * The count is necessary but not sufficient: a seq outside the range
     * can keep the count right while a row is missing.
     */
    private suspend fun pullBatch(cid: Long, from: Long, to: Long): PullResult {
        // Failures are counted per call. Delays after failures one, two and three are 1000, 2000
        // and 4000 ms, and the fourth failure returns Failed.
        var attempts = 0
        while (true) {
            try {
                val messages = messageApi.range(cid, from, to)
                val returned = messages.map { it.msgSeq }.toSet()
                // For from=10 and to=12, the set must hold exactly 10, 11 and 12. Any other size
                // or a missing seq throws, and the throw is retried like any other failure.
                if (returned.size != (to - from + 1).toInt() || (from..to).any { it !in returned }) {
                    // Missing AND duplicated must both be caught: two rows that
                    // resolve to one seq are as fatal as a hole.
                    throw FileSystemException("range [$from,$to] returned ${returned.size} messages")
                }
                // The batch and the cursor are written in one transaction.
                db.transaction { conn.runPull(cid, messages, to) }
                flushSignals()
                return PullResult.Ok
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                when (e.code) {
                    4000, 4001 -> return PullResult.NotMember
                    // These codes end the pull at once without using up retries.
                    4008 -> return PullResult.RangeInvalid // not retried
                }
                if (++attempts > 3) return PullResult.Failed(e)
            } catch (e: Exception) {
                if (++attempts > 3) return PullResult.Failed(e)
            }

            delay(1000L shl (attempts - 1))
        }
    }

    /**
     * Lets the caller pick the next step without catching exceptions; Failed carries the last
     * error.
     */
    private sealed class PullResult {
        object Ok : PullResult()
        object RangeInvalid : PullResult()
        object NotMember : PullResult()
        class Failed(val error: Throwable) : PullResult()
    }

    // ── scheduler ──────────────────────────────────────────────────

    private fun pump() {
        synchronized(lock) {
            // The cap of three limits concurrent pulls, and the loop stops early when the queue
            // empties.
            while (running.size < 3 && queued.isNotEmpty()) {
                val active = activeCid
                val cid = if (active != null && queued.containsKey(active)) {
                    active // the conversation the user is looking at jumps the queue
                } else {
                    // With queued {5→10, 7→40} and no active match, cid 7 is started first.
                    queued.entries.maxBy { it.value }.key
                }
                queued.remove(cid)
                states[cid] = SyncState.PULLING

                // LAZY, then published, then started: the job must be reachable
                // from [running] before it can run.
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    runPull(cid)
                }
                // The job is recorded while the lock is still held, so any code that reads running
                // sees it as soon as it starts.
                running[cid] = job
                job.start()
            }
        }
    }

    /**
     * Reapply the targets that arrived while [cid] was pulling.
     */
    private suspend fun reapplyOnLateTargets(
        cid: Long,
        targets: Collection<Long>,
        since: Long,
    ) {
        // The work is passed on to LateTargets, which holds the targets that arrived while the
        // pull was running.
        late.reapplyOnLateTargets(cid, targets, since)
    }

}
