/*
 * Keeps the local conversation store and the read-report queue in step with the server. On
 * reconnect, reads persisted under "reads_unconfirmed" and reads reported on the last connection
 * are merged into one ordered re-report queue. That queue gets one budgeted send, and then a
 * background loop resends every 3s until the queue is empty or a send fails. Group signals are
 * buffered and handed to a callback in batches. Unknown conversations and older history pages are
 * fetched from the server, and each write to the store is checked again inside a transaction.
 * reportedReads, reReports, groupSignals and reReportJob are shared under lock, while the
 * persisted set's load state is guarded by unconfirmedMutex.
 */
package im.core.sync

import im.core.model.ImLog
import im.core.protocol.ProtocolJson
import im.core.protocol.ServerConversation
import im.core.protocol.ServerMessage
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class SyncEngine(
    /** The local store; the engine reads and writes it directly. */
    private val db: RoomImDatabase,
    private val messageApi: AppApi,
    private val scope: CoroutineScope,
) {

    /** Guards loading and saving the unconfirmed-read set: reads reported but not yet server-acked,
     persisted as a JSON array under "reads_unconfirmed". */
    private val unconfirmedMutex = Mutex()
    /**
     * Set to true only after a successful kv read, so a failed read is retried on the next call.
     */
    private var unconfirmedLoaded = false // only load once after process restart
    /**
     * Holds the stored string as loaded, or "[]" when nothing was stored.
     */
    private var savedUnconfirmed: String? = null // last saved raw JSON string
    /** Reads reported on the current connection; on reconnect they are moved to [reReports] to be sent again. */
    private val reportedReads = HashSet<Long>()
    /**
     * FIFO queue kept free of duplicates by linear contains checks before each addLast.
     */
    private val reReports = ArrayDeque<Long>()
    /**
     * At most one retry loop is kept: each reconnect cancels the previous loop before a new one
     * may start.
     */
    private var reReportJob: Job? = null
    /** Group signals held until [flushSignals] hands them to [onGroupSignals]. */
    private val groupSignals = HashMap<String, JsonElement>()
    /** Guards the read-report state and [groupSignals]. */
    private val lock = Any()
    /** Receives the group signals drained by [flushSignals]. */
    @Volatile
    internal var onGroupSignals: ((Map<String, JsonElement>) -> Unit)? = null

    /** On reconnect, queue every reported read as a re-report and resend them; whatever is left
     after the first send keeps being retried in the background. */
    internal suspend fun flushReadAfterReconnect() {
        // Loading first puts persisted ids at the front of the queue, ahead of this connection's
        // reads.
        unconfirmedMutex.withLock { loadUnconfirmedLocked() }
        synchronized(lock) {
            // Order of first report is kept and ids already queued are skipped; clearing
            // afterwards lets the new connection start with an empty set.
            reportedReads.forEach { if (!reReports.contains(it)) reReports.addLast(it) }
            reportedReads.clear()
            reReportJob?.cancel(); reReportJob = null
        }
        // remaining send budget after flushing pending reads
        val reportBudget = 9 - flushRead(null)
        // A false result ends the flush without starting the background loop.
        if (!sendReReports(reportBudget)) return
        if (synchronized(lock) { reReports.isEmpty() }) return
        // Each round waits 3s and then sends up to 5 ids. The loop stops on a failed send or an
        // empty queue.
        val job = scope.launch {
            while (true) {
                delay(3_000)
                if (!sendReReports(5)) break
                if (synchronized(lock) { reReports.isEmpty() }) break
            }
        }
        // The job is published under the same lock the next reconnect uses to cancel it.
        synchronized(lock) { reReportJob = job }
    }

    /**
     * Swaps out the buffer under lock and invokes the callback outside it, so signals added during
     * the callback wait for the next flush. If onGroupSignals is null, the drained batch is
     * discarded.
     */
    internal fun flushSignals() {
        val current = synchronized(lock) {
            val c = HashMap(groupSignals)
            groupSignals.clear()
            c
        }
        if (current.isNotEmpty()) onGroupSignals?.invoke(current)
    }

    /**
     * Fetches an unknown conversation from the server, waiting at most 3s for it. If the fetch is
     * still running after that, it finishes in the background. The conversation is written either way.
     */
    internal suspend fun initUnknownConversation(msg: ServerMessage) {
        val fetch = scope.async {
            // fetch the conversations changed since the message's envelope time
            val at = msg.syncEnvelope(ProtocolJson)["timeMs"]?.jsonPrimitive?.longOrNull
            // Any fetch error becomes null, so null covers both "not in the list" and "request
            // failed".
            runCatching { messageApi.conversations(since = at ?: 0).items.find { it.id == msg.convId } }.getOrNull()
        }
        // The deferred runs in scope, so a timeout only stops waiting and does not cancel the
        // fetch.
        val serverConv: ServerConversation? = withTimeoutOrNull(3000) { fetch.await() }
        // A fetch that finished with null is not active, so no late write is scheduled.
        if (serverConv == null && fetch.isActive) {
            scope.launch {
                // the fetch outlived the timeout: write its result once it arrives
                val late = fetch.await() ?: return@launch
                db.transaction {
                    // at is raised to the message time: c.at=1000 and msg.timeMs=1500 gives 1500.
                    late.toConv()?.let { c -> db.conversations += c.copy(at = maxOf(c.at, msg.timeMs)) }
                }
            }
        }
        db.transaction {
            val c = serverConv?.toConv()
            if (c != null) {
                // c.at from serverConv is stale vs the first push in this tx
                db.conversations += c.copy(at = maxOf(c.at, msg.timeMs))
            } else {
                // With no server data, the entry is built by the three-argument overload from the
                // message and any existing local entry.
                db.conversations[msg.convId] = initUnknownConversation(msg, db.conversations[msg.convId], msg.aggId)
            }
        }
    }

    /**
     * Loads one page (up to 50 entries) of older history from the server into the local store.
     * floor is the clear/leave watermark: paging stops at floor.
     */
    internal suspend fun loadOlder(convId: Long): LoadOlderResult {
        val conv = db.conversations[convId]
        if (conv == null || !conv.hasMoreHistory) return LoadOlderResult.NoMore
        val floor = conv.historyFloor
        // For example, with floor 100 and minSeq 100 there is nothing above the watermark left to
        // page.
        if (conv.minSeq <= floor) return LoadOlderResult.NoMore
        val page = try {
            messageApi.before(convId, conv.minSeq + 1, limit = 50)
        } catch (e: CancellationException) {
            throw e // never swallow structured-concurrency cancellation
        } catch (e: Exception) {
            return LoadOlderResult.Failed(e)
        }
        // Is true when the conversation vanished or its floor moved during the fetch.
        val stale = db.transaction {
            val c = conversations[convId] ?: return@transaction true
            // If the clear watermark advanced during the fetch, the older messages in the page are now floor:
            // writing them back would resurrect them, so abandon the write and re-anchor hasMore.
            if (c.historyFloor != floor) {
                conversations += c.copy(hasMoreHistory = c.minSeq > c.historyFloor)
                return@transaction true
            }
            // Entries are keyed by serverSeq, so a message already stored under that seq is
            // replaced.
            messagesOf(convId).putAll(
                page.items.filter { it.serverSeq > floor }
                    .associate { it.serverSeq to StoredMessage(convId, it.serverSeq, it.clientMsgId, it.toDoc()) },
            )
            conversations += c.copy(hasMoreHistory = page.hasMore)
            false
        }
        // A stale page reports 0 loaded even though it was fetched.
        return LoadOlderResult.Loaded(if (stale) 0 else page.items.size)
    }

    /**
     * Loads the persisted unconfirmed reads into [reReports], once per process. Returns false when
     * loading failed and should be retried. Callers hold [unconfirmedMutex].
     */
    private suspend fun loadUnconfirmedLocked(): Boolean {
        if (unconfirmedLoaded) return true
        val saved: String? = try {
            db.kv.get("reads_unconfirmed")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Load failure: do not mark loaded, let it retry on next entry
            ImLog.sink.log('W', "SyncEngine", "load reads_unconfirmed failed, retry later", e)
            return false
        }
        val ids = try {
            // Non-numeric and non-positive entries are skipped: [5, "x", -1] yields [5].
            saved?.let { ProtocolJson.parseToJsonElement(it).jsonArray }
                ?.mapNotNull { (it as? JsonPrimitive)?.longOrNull?.takeIf { id -> id > 0L } } ?: emptyList()
        } catch (e: Exception) {
            // Unreadable payload only loses this best-effort state: drop it and continue.
            ImLog.sink.log('W', "SyncEngine", "bad reads_unconfirmed, dropped", e)
            emptyList()
        }
        // The merge takes lock because reReports is also read and changed by the reconnect path.
        val raw = synchronized(lock) {
            for (id in ids) if (!reReports.contains(id)) reReports.addLast(id)
            saved ?: "[]"
        }
        savedUnconfirmed = raw
        unconfirmedLoaded = true
        return true
    }

}
