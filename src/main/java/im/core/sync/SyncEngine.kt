/*
 * Keeps a conversation's sync cursor in step with server sync_gap notices and re-queues pulls when
 * a conversation is still behind. applyGap reads the stored conversation, builds an updated copy,
 * records a local MessageGap when messages already exist below the skipped range, and writes the
 * row back only if it changed. checkGapAfter waits, re-reads the same row and calls enqueuePulls
 * for members whose syncedSeq trails remoteMaxSeq. Both methods share db.conversations as their
 * state.
 *
 * Merges conversation snapshots from the server into the local Room database and reports whether
 * each conversation still needs a message pull. applyServerConversation reads the local row. It
 * then either builds a new Conversation from the server data or merges the two according to
 * version and membership. After saving, it signals group changes and cancels pulls for
 * conversations the user is no longer a member of. Before a merge that resets the conversation, it
 * deletes local messages, reactions and gaps below the new visible start. A companion helper finds
 * the gap that contains a given sequence number.
 *
 * Applies sync-check results to the local Room database and works out which conversations need
 * catching up. requestSyncCheck sends SYNC_CHECK over the connection with a 15-second timeout and
 * returns null to skip the round. handleSyncResp merges changed conversations in one transaction,
 * then merges each gap in its own transaction, and queues pulls for member conversations whose
 * synced seq trails the remote max. leaveLocally builds a left copy of a conversation and writes
 * nothing to the database.
 *
 * Pulls a conversation's missing message history from the server in batches of up to 100 sequence
 * numbers and stores it locally. Per-conversation pull jobs are tracked in running and dirty under
 * lock. runPull loops until the conversation is caught up, not a member, or a batch fails. It then
 * releases its running entry and calls pump. storeHistory writes a fetched batch, then applies
 * revokes and card updates from it.
 *
 * Stores a batch of server messages for one conversation and folds their side effects into an
 * updated Conversation copy. Visible messages are upserted, then walked in order to mark revokes,
 * apply card updates, signal group changes and move the read and mention positions. The sequence
 * bounds are then raised, hidden is cleared when needed, and the final copy goes to refreshLast.
 *
 * Coordinates per-conversation pulls and applies server data to the local database. Pull
 * bookkeeping lives in queued, running and dirty, which are only touched under lock, while states
 * is a concurrent map written outside it. Requests enter through enqueuePulls or checkGapAfter, a
 * pull is finished with endPull or dropped with cancelPull, and server conversations are committed
 * in a transaction before signals are flushed and a follow-up pull may be queued. absorb walks the
 * stored seqs of a conversation to find how far they run without a hole.
 *
 * Coordinates per-conversation sync state: it fills history gaps by fetching one page from the
 * server and applying it in a database transaction, ends pulls subject to a dirty mark, and sends
 * batched read acknowledgements over the connection. Every mutable collection except states is
 * guarded by the single lock, while database and network calls run outside it. fillGap claims a
 * gap key in fillingGaps and always releases it in finally. flushRead snapshots pending reads
 * under the lock, sends them without holding it, and then re-checks each entry before removing it.
 *
 * Keeps the local conversation store and the read-report queue in step with the server. On
 * reconnect, reads persisted under "reads_unconfirmed" and reads reported on the last connection
 * are merged into one ordered re-report queue. That queue gets one budgeted send, and then a
 * background loop resends every 3s until the queue is empty or a send fails. Group signals are
 * buffered and handed to a callback in batches. Unknown conversations and older history pages are
 * fetched from the server, and each write to the store is checked again inside a transaction.
 * reportedReads, reReports, groupSignals and reReportJob are shared under lock, while the
 * persisted set's load state is guarded by unconfirmedMutex.
 *
 * Keeps each conversation's local messages caught up with the server and reacts to send
 * acknowledgements. Pulls wait in a queue, and pump starts up to three at once: the active
 * conversation goes first, otherwise the one with the highest target. Each pull runs as a job
 * recorded in running. pullBatch fetches a seq range, checks that it is complete, and stores the
 * messages and the cursor together. onSendAck records the confirmation in a transaction and then
 * either queues a catch-up pull or checks for a gap after the acked seq.
 *
 * Re-fetches single messages by sequence number, recomputes a conversation's last-message
 * pointers, resets a conversation after membership loss, and persists the set of unconfirmed read
 * sequences. Conversation changes come back as copies rather than being stored here. The three
 * read collections are guarded by the `lock` monitor, while key-value writes run under
 * `unconfirmedMutex`, so the monitor is held only for an in-memory snapshot.
 *
 * Tracks read-receipt resends, per-conversation group pull signals and alignment checks with the
 * server. One lock guards the in-memory queues, and database and network calls run outside it.
 * sendReReports drains the resend queue, serverBehind resets one conversation to the server
 * position, and syncCheck hands batched synced positions to a coroutine in scope.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.ImLog
import im.core.model.MessageGap
import im.core.model.SendStatus
import im.core.network.ImConnection
import im.core.protocol.CardUpdateContent
import im.core.protocol.ConvSyncedSeq
import im.core.protocol.GroupMembersPayload
import im.core.protocol.Notify
import im.core.protocol.ReadAckReq
import im.core.protocol.RevokeContent
import im.core.protocol.SendAck
import im.core.protocol.ServerConversation
import im.core.protocol.ServerMessage
import im.core.protocol.SyncCheckReq
import im.core.protocol.SyncGap
import im.core.protocol.SyncResp
import im.core.protocol.SystemContent
import im.core.protocol.dataAs
import im.core.protocol.decodeJson
import im.core.protocol.encodeJson
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull

/**
 * 增量同步引擎。
 *
 * 会话一致性 + 消息同步引擎。
 *
 * 同步引擎：读回执补发、群拉取信号、对齐检查。
 */
class SyncEngine(
    internal val selfId: Long,
    internal val connection: ImConnection,
    internal val db: RoomImDatabase,
    private val messageApi: AppApi,
    internal val conversationApi: AppApi,
    private val scope: CoroutineScope,
    private val config: SyncConfig
) {

    /**
     * Guards queued, running, dirty, pendingReads, reportedReads, readTimers, fillingGaps,
     * pendingAcks, ackTimer, reReports, groupSignals and reReportJob; states is a concurrent map
     * and is also written outside this lock.
     */
    val lock = Any()

    // Pending pulls: cid → its target. The highest target is started first.
    private val queued = LinkedHashMap<Long, Long>()

    /**
     * Maps a conversation id to its pull job; runPull removes its entry only if it still holds the
     * same job.
     */
    private val running = LinkedHashMap<Long, Job>()

    // 待重排的 cid，断开时清空
    private val dirty = HashSet<Long>()

    // Per-conversation phase.
    val states = ConcurrentHashMap<Long, SyncState>()

    // 待上报的已读位置 cid → seq，及其上报任务
    private val pendingReads: HashMap<Long, Long> = HashMap()
    /** Reads reported on the current connection; on reconnect they are moved to [reReports] to be sent again. */
    private val reportedReads = HashSet<Long>()
    /**
     * FIFO queue kept free of duplicates by linear contains checks before each addLast.
     */
    internal val reReports = ArrayDeque<Long>()

    // reads_unconfirmed mirror: single writer under the mutex, with a
    // sorted-snapshot no-op check against the last value written.
    /** Guards loading and saving the unconfirmed-read set: reads reported but not yet server-acked,
     persisted as a JSON array under "reads_unconfirmed". */
    private val unconfirmedMutex = Mutex()
    /**
     * Holds the stored string as loaded, or "[]" when nothing was stored. Set only after a put
     * returns, so a failed write leaves it stale and the next call writes again.
     */
    private var savedUnconfirmed: String? = null // last saved raw JSON string
    /**
     * Set to true only after a successful kv read, so a failed read is retried on the next call.
     */
    private var unconfirmedLoaded = false // only load once after process restart

    /**
     * At most one job per cid; markRead cancels the old job before it stores a new one.
     */
    internal val readTimers = HashMap<Long, Job>()

    // 待确认的消息 cid → 最大 msgSeq
    internal val pendingAcks = HashMap<Long, Long>()

    /**
     * Single job that drains pendingAcks; onNewMessage starts a new one only when this is null or
     * no longer active, so bursts of messages share one job.
     */
    private var ackTimer: Job? = null

    /**
     * At most one retry loop is kept: each reconnect cancels the previous loop before a new one
     * may start. Taken and nulled under lock in onDisconnected, then cancelled after the lock is
     * released.
     */
    private var reReportJob: Job? = null

    /** 当前处于前台的会话。  */
    @Volatile
    var activeCid: Long? = null

    /**
     * 上次对齐检查发出的时刻（毫秒）。Half of Long.MIN_VALUE leaves room to subtract from this
     * value without wrapping past Long.MIN_VALUE.
     */
    @Volatile
    internal var lastSyncCheckAt: Long = Long.MIN_VALUE / 2

    /** Receives the group signals drained by [flushSignals]. */
    @Volatile
    var onGroupSignals: ((Long) -> Unit)? = null

    /** SEND_ACK 落库后的回调。  */
    @Volatile
    var onSendAcked: (() -> Unit)? = null

    /** 按 cid 记录的群拉取信号（true = force）。 */
    private val groupSignals = HashMap<Long, Boolean>()
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so listeners can be added or removed while
     * the list is being walked.
     */
    internal val syncCheckDoneListeners = CopyOnWriteArrayList<() -> Unit>()
    internal val _refreshing = MutableStateFlow(false)

    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    // Late `sync` targets for conversations that were pulling; they are
    // reapplied once the pull ends.
    private val late = LateTargets<Any>(db)
    private val fillingGaps = HashSet<Pair<Long, Long>>()

    enum class Refetch {
        DONE,
        GONE,
        RETRY,
    }

    /**
     * Lets the caller pick the next step without catching exceptions; Failed carries the last
     * error.
     */
    private sealed interface PullResult {
        data object Ok : PullResult
        data object NotMember : PullResult
        data object RangeInvalid : PullResult
        data class Failed(
            val error: Exception,
        ) : PullResult
    }

    /** 处理 sync_gap：推进同步游标，必要时登记本地缺口 [syncedSeq+1..from-1] */
    suspend fun applyGap(gap: SyncGap): Conversation? {
        val c = db.conversations.get(gap.cid) ?: return null
        val from = c.syncedSeq + 1
        val next =
            when {
                // If the gap starts at or before the next expected seq, nothing is skipped, so
                // only remoteMaxSeq can grow; e.g. syncedSeq 10 and gap.from 11 leave the cursor
                // at 10.
                gap.from <= from ->
                    c.copy(remoteMaxSeq = maxOf(c.remoteMaxSeq, gap.to))
                else ->
                    {
                        // With syncedSeq 10 and gap.from 20, invisibleTo is 19, so seqs 11..19 are
                        // skipped.
                        val invisibleTo = gap.from - 1
                        val visibleFloor = maxOf(c.retainedFromSeq, invisibleTo)
                        // 同步游标推进到缺口起点之前；本地已有消息时登记中间的缺口
                        when {
                            // When minSeq equals syncedSeq, the cursor and lastSeq jump straight
                            // to invisibleTo, and a mention at or below it is cleared.
                            c.minSeq == c.syncedSeq ->
                                c.copy(
                                    syncedSeq = invisibleTo,
                                    lastMsgSeq = invisibleTo,
                                    remoteMaxSeq = maxOf(c.remoteMaxSeq, invisibleTo, gap.to),
                                    retainedFromSeq = visibleFloor,
                                    hasMoreHistory = c.hasMoreHistory && invisibleTo > maxOf(c.minVisibleSeq, visibleFloor),
                                    mentionSeq = if (c.mentionSeq <= invisibleTo) 0L else c.mentionSeq,
                                )
                            else -> {
                                // Otherwise the skipped range from..invisibleTo (11..19 above) is
                                // recorded with the flag false.
                                db.gaps.put(MessageGap(gap.cid, from, invisibleTo, false))
                                val hasMoreAfterInvisibleGap =
                                    if (c.hasMoreHistory) {
                                        // History remains only if minSeq lies above both
                                        // minVisibleSeq and the new floor.
                                        c.minSeq > maxOf(c.minVisibleSeq, visibleFloor)
                                    } else {
                                        false
                                    }
                                c.copy(
                                    syncedSeq = invisibleTo,
                                    remoteMaxSeq = maxOf(c.remoteMaxSeq, invisibleTo, gap.to),
                                    retainedFromSeq = visibleFloor,
                                    hasMoreHistory = hasMoreAfterInvisibleGap,
                                )
                            }
                        }
                    }
            }
        // Data class equality compares every field, so an unchanged copy causes no write.
        if (next != c) db.conversations.upsert(next)
        return next
    }

    /** 延迟后自检：仍是成员且未同步到 remoteMaxSeq 时重新排队拉取 */
    suspend fun checkGapAfter(conv: Conversation) {
        // The row is re-read after 500 ms, so the check uses current stored state rather than the
        // passed snapshot.
        delay(500)
        val c = db.conversations.get(conv.cid) ?: return
        if (c.isMember && c.syncedSeq < c.remoteMaxSeq) enqueuePulls(listOf(c.cid))
    }

    /** 把服务器下发的会话合并进本地库; 返回该会话是否仍需拉取消息。  */
    internal suspend fun applyServerConversation(server: ServerConversation): Boolean {
        val local = db.conversations.get(server.cid)
        val merged: Conversation
        if (local == null) {
            // The floor is the higher of the two server lower bounds, and local history never
            // starts below it.
            val floor = max(server.minVisibleSeq, server.retainedFromSeq)
            // 成员会话只从最近 20 条开始同步, 非成员直接对齐到最新
            val startSeq = if (server.isMember == 1) {
                // For example, with lastMsgSeq 100 and floor 30, startSeq is 80 and hasMoreHistory
                // is true. With lastMsgSeq 10 and floor 0, max gives 0 (not -10).
                max(floor, server.lastMsgSeq - 20L).coerceAtLeast(0L)
            } else {
                // A non-member starts at the latest seq, so startSeq never exceeds the floor and
                // hasMoreHistory is false.
                max(floor, server.lastMsgSeq)
            }
            merged = Conversation(
                cid = server.cid,
                type = ConvType.of(server.type),
                peerId = server.peerId,
                groupId = server.groupId,
                syncedSeq = startSeq,
                minSeq = startSeq,
                remoteMaxSeq = max(startSeq, server.lastMsgSeq),
                minVisibleSeq = server.minVisibleSeq,
                retainedFromSeq = server.retainedFromSeq,
                hasMoreHistory = startSeq > floor,
                readSeq = server.readSeq,
                isTop = server.isTop == 1,
                isMuted = server.isMuted == 1,
                isDeleted = server.isDeleted == 1,
                isMember = server.isMember == 1,
                markedUnread = server.markedUnread == 1,
                archiveDays = server.archiveDays,
                version = server.version,
                updatedAt = server.updatedAt
            )
        } else {
            val cmp = server.version.compareTo(local.version)
            // A full merge needs a server version at least as new as the local one. It also needs
            // one of three things: the local side is a member, the server says not a member, or
            // the version is strictly newer and either the user did not leave locally or the
            // visible start moved forward. For example, with equal versions, leftLocally true and
            // the server saying member, only seq bumps apply.
            val fullMerge = cmp >= 0 && (local.isMember || server.isMember != 1 ||
                (cmp != 0 && (!local.leftLocally || server.minVisibleSeq > local.minVisibleSeq)))
            if (!fullMerge) {
                // 旧版本或本地主动退出后的重复入群: 只推进远端最大 seq 与已读 seq
                val bumped = local.copy(
                    remoteMaxSeq = max(local.remoteMaxSeq, server.lastMsgSeq),
                    readSeq = max(local.readSeq, server.readSeq)
                )
                // Writes only when a seq actually advanced, which avoids a redundant upsert.
                if (bumped != local) {
                    db.conversations.upsert(bumped)
                }
                return bumped.isMember && bumped.syncedSeq < bumped.remoteMaxSeq
            }

            // A reset happens when a non-member becomes a member again or when minVisibleSeq moves
            // forward, because local rows below the new start are no longer valid.
            val reset = (!local.isMember && server.isMember == 1) || server.minVisibleSeq > local.minVisibleSeq
            var current: Conversation
            var keepVisible = false
            if (reset) {
                // 可见起点前移或重新入群: 清掉起点之前的本地数据后重新定位
                cancelPull(server.cid)
                db.messages.deleteBelow(server.cid, server.minVisibleSeq)
                db.reactions.deleteBelow(server.cid, server.minVisibleSeq)
                db.gaps.trimUpTo(server.cid, server.minVisibleSeq)
                val syncedSeq = absorb(server.cid, server.minVisibleSeq)
                val lastVisible = db.messages.lastVisible(server.cid)
                // If the server marks the conversation deleted but a visible message is still
                // stored locally, isDeleted is kept false in the merge below.
                keepVisible = server.isDeleted == 1 && lastVisible != null
                val minVisibleSeq = server.minVisibleSeq
                current = local.copy(
                    syncedSeq = syncedSeq,
                    minSeq = server.minVisibleSeq,
                    remoteMaxSeq = max(max(local.remoteMaxSeq, server.lastMsgSeq), minVisibleSeq),
                    hasMoreHistory = false,
                    mentionSeq = if (local.mentionSeq > minVisibleSeq) local.mentionSeq else 0L,
                    lastMsgSeq = lastVisible?.msgSeq ?: 0L
                )
            } else {
                current = local
            }

            // The server reports membership lost while local sync is behind lastMsgSeq, so pulling
            // stops and loseMembership caps the conversation at that seq.
            if (!reset && local.isMember && server.isMember == 0 && local.syncedSeq < server.lastMsgSeq) {
                cancelPull(server.cid)
                current = loseMembership(current, server.lastMsgSeq, false)
            }
            // This case covers the user having left locally and the server confirming
            // non-membership; it calls loseMembership with true instead of false.
            if (!reset && !local.isMember && local.leftLocally && server.isMember == 0 &&
                local.syncedSeq < server.lastMsgSeq
            ) {
                current = loseMembership(current, server.lastMsgSeq, true)
            }

            // retainedFromSeq only moves forward and never drops below either the local or the
            // server value.
            val retained = max(current.retainedFromSeq, server.retainedFromSeq)
            merged = current.copy(
                type = ConvType.of(server.type),
                peerId = server.peerId,
                groupId = server.groupId,
                remoteMaxSeq = max(current.remoteMaxSeq, server.lastMsgSeq),
                minVisibleSeq = server.minVisibleSeq,
                retainedFromSeq = retained,
                hasMoreHistory = current.minSeq > max(server.minVisibleSeq, retained) && !reset &&
                    current.hasMoreHistory,
                readSeq = max(current.readSeq, server.readSeq),
                isTop = server.isTop == 1,
                isMuted = server.isMuted == 1,
                isDeleted = server.isDeleted == 1 && !keepVisible,
                isMember = server.isMember == 1,
                leftLocally = false,
                markedUnread = server.markedUnread == 1,
                archiveDays = server.archiveDays,
                version = max(current.version, server.version),
                updatedAt = max(current.updatedAt, server.updatedAt)
            )
        }
        db.conversations.upsert(merged)

        val isMember = merged.isMember
        // Groups are signalled when first seen or when membership changes from member to
        // non-member. The second argument tells whether a local row already existed.
        if (merged.type == ConvType.GROUP && (local == null || local.isMember && !isMember)) {
            signalGroup(merged.groupId, local != null)
        }
        if (!isMember) {
            // Non-members never keep a pull running, even when the merged row is unchanged in
            // other respects.
            cancelPull(merged.cid)
        }
        // The caller pulls messages only for members whose synced seq is behind the remote
        // maximum.
        return isMember && merged.syncedSeq < merged.remoteMaxSeq
    }

    /**
     * 落库一份 [SyncResp]：[applyConvs] 为真且 convVersion >= 0 时先在事务里应用 changed_convs，
     * 再逐个应用 gaps，最后把需要补拉的会话去重后入队。
     */
    internal suspend fun handleSyncResp(resp: SyncResp, applyConvs: Boolean) {
        // Both the changed-conversation merge and the gap loop feed this list, so a cid can appear
        // twice until distinct() at the end.
        val pulls = ArrayList<Long>()
        if (applyConvs && resp.convVersion >= 0L) {
            try {
                // pulls is passed in so the merge can add cids to it.
                db.transaction { syncConversations(resp, this, pulls) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('E', "SyncEngine", "apply changed_convs failed", e)
                // On failure the signals are still flushed, but all gaps are skipped and no pulls
                // are queued.
                flushSignals()
                return
            }
            flushSignals()
        }
        for (gap in resp.gaps) {
            try {
                // A gap such as from 120, to 100 is not merged; it goes to serverBehind and queues
                // no pull.
                if (gap.from > gap.to) {
                    serverBehind(gap.cid, gap.to)
                    continue
                }
                val conv: Conversation? = db.transaction { applyGap(gap) }
                if (conv == null || !conv.isMember) continue
                // 本地已同步位置落后于远端，需要补拉
                if (conv.syncedSeq < conv.remoteMaxSeq) pulls.add(conv.cid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failing gap is only logged, and the loop moves on to the next one.
                ImLog.sink.log('E', "SyncEngine", "apply gap cid=${gap.cid} failed", e)
            }
        }
        enqueuePulls(pulls.distinct())
    }

    /**
     * 发一次 SYNC_CHECK 并解析为 [SyncResp]。返 null 表示放弃本轮。
     *
     * 首次请求收到 code 1004 时等待 1 秒后重试一次；其余错误直接放弃本轮。
     */
    internal suspend fun requestSyncCheck(req: SyncCheckReq): SyncResp? {
        for (attempt in 0..1) {
            try {
                return connection.request("SYNC_CHECK", encodeJson(SyncCheckReq.serializer(), req), 15000L, true).dataAs(SyncResp.serializer())
            } catch (e: ApiException) {
                // Example: 1004 on attempt 0 waits one second and retries; a second 1004 on
                // attempt 1 falls through to log and return null.
                if (e.code == 1004 && attempt == 0) {
                    // 首次遇 1004：等 1 秒后重试一次
                    delay(1000L)
                    continue
                }
                ImLog.sink.log('W', "SyncEngine", "SYNC_CHECK failed", e)
                return null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "SyncEngine", "SYNC_CHECK failed", e)
                return null
            }
        }
        return null
    }

    /** 本地标记退出会话：isMember 置为 false；非成员原样返回 */
    private fun leaveLocally(conv: Conversation): Conversation {
        // A conversation that is not a member comes back as the same instance with its fields
        // unchanged.
        if (!conv.isMember) return conv
        return conv.copy(
            leftLocally = true,
            isMember = false,
        )
    }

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

    internal suspend fun storeHistory(conversation: Conversation, messages: List<ServerMessage>) {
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

    /**
     * 落库一批服务端消息，处理撤回、卡片更新、群 system 通知、已读与 @ 位置，
     * 推进 remoteMaxSeq / syncedSeq 后刷新会话的最后一条消息。
     */
    internal suspend fun storeMessages(conv: Conversation, msgs: List<ServerMessage>, serverMaxSeq: Long?): Conversation {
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
        var cardUpdates: Map<Long, Long>? = null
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
            c = c.copy(isDeleted = false)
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
        return refreshLast(c)
    }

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
        if (update.targetSeq <= 0 || update.card.isEmpty()) return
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
        val enqueue = db.transaction { applyServerConversation(conv) }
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
            scope.launch { runCatching { enqueuePulls(listOf(cid)) } }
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
            mapOf(only to (db.conversations.get(only)?.lastMsgTs ?: 0L))
        } else {
            db.conversations.all().associate { it.cid to it.lastMsgTs }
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

    /**
     * 填补会话 [conversationId] 中起点为 [gapFromSeq] 的洞：从服务端拉取 gap.toSeq 之前的一页消息并入库。
     */
    suspend fun fillGap(conversationId: Long, gapFromSeq: Long): FillGapResult {
        // 同一个洞同一时间只允许一个填补
        val key = Pair(conversationId, gapFromSeq)
        // add returns false if the key is already present, so a second caller for (5, 100) gets
        // Busy while the first is still running.
        val added = synchronized(lock) { fillingGaps.add(key) }

        if (!added) return FillGapResult.Busy // 该洞填补中，跳过

        try {
            // 1. 检查这个洞是否存在
            val gap = db.gaps.get(conversationId, gapFromSeq)

            if (gap == null || !gap.canFill) { // 只有 canFill 的才允许填
                return FillGapResult.NoMore
            }

            // When conv is null, the frozen check below is skipped and the null check that follows
            // returns NoMore.
            val conv = db.conversations.get(conversationId)

            // 检查 gapTo 之前的消息是否被冰封了
            if (conv != null && gap.toSeq <= conv.historyFloor) {
                // 消息已冰封，无可填
                closeGapBlock(gap)()
                return FillGapResult.NoMore
            }

            if (conv == null) {
                return FillGapResult.NoMore
            }

            val page = try {
                // The bound is one past toSeq, so toSeq 200 sends 201, with at most PAGE_SIZE (50)
                // items.
                messageApi.before(conversationId, gap.toSeq + 1, PAGE_SIZE)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not turned into a Failed result.
                throw e
            } catch (e: ApiException) {
                // 仅 4000 / 4001 / 4008 视为永久失败，其余可重试
                if (e.code != 4001 && e.code != 4008 && e.code != 4000) {
                    // Any other code returns Failed without closing the gap, so the gap stays
                    // fillable for a later retry.
                    return FillGapResult.Failed(e)
                }

                // 永久失败也标记洞已补
                closeGapBlock(gap)()

                return FillGapResult.NoMore
            } catch (e: Exception) {
                return FillGapResult.Failed(e)
            }

            // 消息写入与洞的更新在同一 db.transaction 里完成
            val inserted = db.transaction {
                applyGapPage(conversationId, gapFromSeq, gap, page.items, page)
            }
            flushSignals()
            // Clamps a negative inserted count to 0.
            return FillGapResult.Filled(max(0, inserted))
        } finally {
            // Runs on every return and exception, so the key never stays claimed and later calls
            // are not stuck at Busy.
            synchronized(lock) { fillingGaps.remove(key) }
        }
    }

    /**
     * Stores one page fetched below the top of [gap] and shrinks the gap to what is still
     * missing: a page that reaches the gap's start, the history floor or the end of the server's
     * history removes it. Returns how many messages of the gap were stored.
     */
    private suspend fun applyGapPage(
        cid: Long,
        gapFromSeq: Long,
        gap: MessageGap,
        items: List<ServerMessage>,
        page: MessagePage<ServerMessage>,
    ): Int {
        val c = db.conversations.get(cid) ?: return 0
        val floor = maxOf(c.historyFloor, page.retainedFromSeq)
        val inGap = items.filter { it.msgSeq in gapFromSeq..gap.toSeq && it.msgSeq > floor }
        storeHistory(c, inGap)
        val lowest = items.minOfOrNull { it.msgSeq }
        if (lowest == null || lowest <= gapFromSeq || lowest - 1 <= floor || items.size < PAGE_SIZE) {
            db.gaps.delete(cid, gapFromSeq)
        } else {
            db.gaps.replace(gap.copy(toSeq = lowest - 1))
        }
        db.conversations.upsert(refreshLast(c.copy(retainedFromSeq = maxOf(c.retainedFromSeq, page.retainedFromSeq))))
        return inGap.size
    }

    /**
     * 填补会话末尾的洞，只支持 toSeq == conv.syncedSeq 的尾洞。
     */
    suspend fun fillTrailingGap(conversationId: Long): FillGapResult? {
        val conv = db.conversations.get(conversationId) ?: return null
        val gap = db.gaps.of(conversationId).lastOrNull() ?: return null

        if (!gap.canFill) return null
        // With syncedSeq 300, a last gap whose toSeq is 300 is filled, and one whose toSeq is 280
        // yields null.
        if (gap.toSeq == conv.syncedSeq) {
            return fillGap(conversationId, gap.fromSeq)
        }

        return null
    }

    private suspend fun afterReadFlush() {}

    /** 结束拉取；若本会话被标记为 dirty，则不转 IDLE 并返回 false。 */
    fun finishPull(conversationId: Long): Boolean = synchronized(lock) {
        // While marked dirty, the running job and state are left untouched, and only the mark is
        // cleared.
        if (dirty.remove(conversationId)) return@synchronized false
        running.remove(conversationId)
        states[conversationId] = SyncState.IDLE
        true
    }

    /** [conversationId] 为 null 时冲刷全部待发回执，否则只冲刷该会话。返回成功发出的 READ_ACK 条数。 */
    fun flushRead(conversationId: Long? = null): Int {
        var fired = 0
        // fire 成功才从 pending 移除；发不出则原样留存。
        val snapshots = ArrayList<Pair<Long, Long>>()
        synchronized(lock) {
            val targets = if (conversationId == null) {
                pendingReads.keys.toList()
            } else {
                listOf(conversationId)
            }
            for (cid in targets) {
                val seq = pendingReads[cid] ?: continue
                snapshots += cid to seq
            }

            // 取消对应的计时器。
            for ((cid, _) in snapshots) {
                // Timers are cancelled for every snapshot before sending, including sends that
                // later fail.
                readTimers.remove(cid)?.cancel()
            }
        }
            
        for ((cid, seq) in snapshots) {
            val ack = ReadAckReq(cid, seq)
            // On a failed fire the entry stays in pendingReads and is retried by a later flush.
            if (connection.fire(CMD_READ_ACK, encodeJson(ReadAckReq.serializer(), ack))) {
                synchronized(lock) {
                    // 期间未被更新才移除
                    if (pendingReads[cid] == seq) {
                        pendingReads.remove(cid)
                    }
                    // 标记为“已上报”
                    reportedReads += cid
                    fired++
                }
            }
        }
        if (snapshots.isNotEmpty()) {
            // Launched whenever anything was snapshotted, even if no send succeeded.
            scope.launch(block = flushReadBlock())
        }
        return fired
    }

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
        if (current.isNotEmpty()) current.keys.forEach { onGroupSignals?.invoke(it) }
    }

    /**
     * Fetches an unknown conversation from the server, waiting at most 3s for it. If the fetch is
     * still running after that, it finishes in the background. The conversation is written either way.
     */
    internal suspend fun initUnknownConversation(msg: ServerMessage) {
        val fetch = scope.async {
            // Any fetch error becomes null, so null covers both "not in the list" and "request
            // failed".
            fetchConversation(msg)
        }
        // The deferred runs in scope, so a timeout only stops waiting and does not cancel the
        // fetch.
        val serverConv: ServerConversation? = withTimeoutOrNull(3000) { fetch.await() }
        // A fetch that finished with null is not active, so no late write is scheduled.
        if (serverConv == null && fetch.isActive) {
            scope.launch {
                // the fetch outlived the timeout: write its result once it arrives
                applyFetchedConversation(fetch, msg)
            }
        }
        db.transaction {
            val c = serverConv
            if (c != null) {
                // c.at from serverConv is stale vs the first push in this tx
                applyServerConversation(c.copy(lastMsgSeq = maxOf(c.lastMsgSeq, msg.msgSeq), updatedAt = maxOf(c.updatedAt, msg.ts)))
            } else {
                // With no server data, the entry is built by the three-argument overload from the
                // message and any existing local entry.
                applyMessageConversation(msg, null)
            }
        }
    }

    // 本地没有该会话时：有服务端会话就套用，否则建一个单聊骨架会话
    private suspend fun applyMessageConversation(body: ServerMessage, conversation: ServerConversation?) {
        val message = db.conversations.get(body.cid)
        // An existing local conversation is left untouched. A server conversation has its
        // lastMsgSeq raised to at least body.msgSeq before it is applied.
        if (message == null)
            if (conversation == null) {
                // For example, msgSeq 50 gives 30 with hasBelow true, and msgSeq 12 clamps to 0
                // with hasBelow false. peerId is 0 when the sender is self.
                val at = maxOf(0L, body.msgSeq - 20L)
                db.conversations.upsert(
                    Conversation(
                        cid = body.cid, type = ConvType.SINGLE,
                        peerId = if (body.senderId != selfId) body.senderId else 0L,
                        lastMsgSeq = body.msgSeq, syncedSeq = at, minSeq = at,
                        hasMoreHistory = at > 0,
                    ),
                )
            } else applyServerConversation(conversation.copy(lastMsgSeq = maxOf(conversation.lastMsgSeq, body.msgSeq)))
    }

    /**
     * Loads one page (up to 50 entries) of older history from the server into the local store.
     * floor is the clear/leave watermark: paging stops at floor.
     */
    internal suspend fun loadOlder(convId: Long): LoadOlderResult {
        val conv = db.conversations.get(convId)
        if (conv == null || !conv.hasMoreHistory) return LoadOlderResult.NoMore
        val floor = conv.historyFloor
        // For example, with floor 100 and minSeq 100 there is nothing above the watermark left to
        // page.
        if (conv.minSeq <= floor) return LoadOlderResult.NoMore
        val page = try {
            messageApi.before(convId, conv.minSeq + 1, limit = PAGE_SIZE)
        } catch (e: CancellationException) {
            throw e // never swallow structured-concurrency cancellation
        } catch (e: Exception) {
            return LoadOlderResult.Failed(e)
        }
        // Is true when the conversation vanished or its floor moved during the fetch.
        val stale = db.transaction {
            val c = db.conversations.get(convId) ?: return@transaction true
            // If the clear watermark advanced during the fetch, the older messages in the page are now floor:
            // writing them back would resurrect them, so abandon the write and re-anchor hasMore.
            if (c.historyFloor != floor) {
                db.conversations.upsert(c.copy(hasMoreHistory = c.minSeq > c.historyFloor))
                return@transaction true
            }
            // Entries are keyed by serverSeq, so a message already stored under that seq is
            // replaced.
            checkStaleHistory(convId, conv, page.items.filter { it.msgSeq > floor }, page)
        }
        // A stale page reports 0 loaded even though it was fetched.
        return LoadOlderResult.Loaded(if (stale) 0 else page.items.size)
    }

    /**
     * Verifies a loaded history batch against the current row. Returns true if caller must stop.
     * On continuing, writes the batch and advances the min-seq markers.
     */
    private suspend fun checkStaleHistory(
        cid: Long,
        c: Conversation,
        msgs: List<ServerMessage>,
        page: MessagePage<ServerMessage>,
    ): Boolean {
        val now = db.conversations.get(cid)
        // If the row was deleted or its minSeq has moved, the batch is stale and nothing is written.
        if (now == null || now.minSeq != c.minSeq) return true
        // Messages at or below minVisibleSeq stay hidden and are not stored.
        val visible = msgs.filter { it.msgSeq > now.minVisibleSeq }
        storeHistory(now, visible)
        val newRetained = maxOf(now.retainedFromSeq, page.retainedFromSeq)
        val floor = maxOf(now.minVisibleSeq, newRetained)
        // Example: minVisibleSeq 10, retained 20 and oldest message 31 give floor 20 and newMinVisible
        // 30; an empty batch keeps the floor.
        val newMinVisible = maxOf(floor, msgs.minOfOrNull { it.msgSeq }?.minus(1L) ?: floor)
        val candidateMin = minOf(now.minSeq, newMinVisible)
        // A batch of fewer than 50 messages, or one that reaches the floor, ends paging.
        val hasMore = msgs.size >= PAGE_SIZE && candidateMin > floor
        var merged = now.copy(
            minSeq = candidateMin,
            retainedFromSeq = newRetained,
            hasMoreHistory = hasMore,
        )
        merged = refreshLast(merged)
        db.conversations.upsert(merged)
        return false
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
            saved?.let { im.core.protocol.ProtocolJson.parseToJsonElement(it).jsonArray }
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

    /**
     * 失去成员身份：把 syncedSeq 之后到 untilSeq 的区间记为可补的缺口（可沿用以 syncedSeq 结尾的缺口），
     * 再以新的 syncedSeq 刷新会话末条。
     */
    suspend fun loseMembership(conv: Conversation, untilSeq: Long, reuseGap: Boolean): Conversation {
        // When minSeq equals syncedSeq, no gap is recorded and the conversation restarts as a
        // non-member instead.
        if (conv.minSeq == conv.syncedSeq) {
            return restartAsNonMember(conv, untilSeq)
        }
        // Example: syncedSeq 10 and a fillable gap 5..10 with untilSeq 20 gives gap 5..20; without
        // a reusable gap, a new gap 11..20 is stored.
        val gap = if (reuseGap) {
            db.gaps.of(conv.cid).lastOrNull { it.toSeq == conv.syncedSeq && it.canFill }
        } else {
            null
        }
        db.messages.delete(conv.cid, 0L)
        if (gap != null) {
            db.gaps.replace(gap.copy(toSeq = untilSeq))
        } else {
            db.gaps.put(MessageGap(conv.cid, conv.syncedSeq + 1, untilSeq, true))
        }
        // remoteMaxSeq never moves backwards, because it is raised to untilSeq only when untilSeq
        // is larger.
        return refreshLast(conv.copy(syncedSeq = untilSeq, remoteMaxSeq = maxOf(conv.remoteMaxSeq, untilSeq)))
    }

    suspend fun markRead(cid: Long, seq: Long = Long.MAX_VALUE) {
        val target = db.transaction { db.conversations.markRead(cid, seq) }
        // A non-positive target from the database means there is nothing to report, so no job is
        // scheduled.
        if (target <= 0L) return
        synchronized(lock) {
            // The stored seq only grows: pending 30 and a new target 25 keeps 30.
            pendingReads[cid] = maxOf(pendingReads[cid] ?: 0L, target)
            // 同一会话只保留一个上报任务
            readTimers.remove(cid)?.cancel()
            readTimers[cid] = scope.launch { flushReadAfterDelay(cid) }
        }
        saveUnconfirmed()
    }

    /**
     * 有未读时立即把已读推进到会话已知的最大序号并上报。
     */
    suspend fun markReadNow(cid: Long) {
        val conv = db.conversations.get(cid)
        if (conv == null || conv.unread <= 0L) return
        // Reads up to the larger of the two known seqs, then flushes directly instead of waiting
        // for the launched job.
        markRead(cid, maxOf(conv.remoteMaxSeq, conv.lastMsgSeq))
        flushRead(cid)
    }

    /**
     * 断开连接：清空队列与待重排标记，取消补报任务与所有运行中的任务，丢弃同步状态。
     */
    fun onDisconnected() {
        // Jobs are collected inside the lock and cancelled after it is released, so cancel() is
        // never called while the lock is held.
        val jobs: List<Job>
        synchronized(lock) {
            queued.clear()
            dirty.clear()
            val reReport = listOfNotNull(reReportJob)
            reReportJob = null
            val runningJobs = running.values.toList()
            running.clear()
            jobs = reReport + runningJobs
        }
        jobs.forEach { it.cancel() }
        states.clear()
    }

    suspend fun onLocalMessagesChanged(cid: Long) {
        db.transaction { db.conversations.recomputeFromLocal(cid) }
    }

    suspend fun onNewMessage(message: ServerMessage) {
        // Unknown conversations are created before the insert so that the message has a row to
        // attach to.
        if (db.conversations.get(message.cid) == null) {
            initUnknownConversation(message)
        }
        // A null result from insertIncoming ends handling here: no ack is queued and no gap check
        // runs. A stored message goes through storeMessages like a pulled one, which moves the
        // cursors and applies revokes, card updates and read and mention positions.
        val (prevSeq, conv) = db.transaction {
            db.messages.insertIncoming(message)?.let { (prev, c) -> prev to storeMessages(c, listOf(message), null).also { db.conversations.upsert(it) } }
        } ?: return
        flushSignals()
        val cid = message.cid
        val msgSeq = message.msgSeq
        // 记录待确认的最大序号；确认任务未在运行时启动
        synchronized(lock) {
            pendingAcks[cid] = maxOf(pendingAcks[cid] ?: 0L, msgSeq)
            val timer = ackTimer
            if (timer == null || !timer.isActive) {
                ackTimer = scope.launch { flushPendingAcks() }
            }
        }
        // prevSeq from the insert lets the gap check compare the new msgSeq with what was stored
        // before it.
        checkGapAfter(conv, message.msgSeq, prevSeq)
    }

    suspend fun onNotify(notify: Notify) {
        when (notify.event) {
            "group.member_added" -> {
                val payload = decodeGroupPayload(notify) ?: return
                if (selfId !in payload.userIds) return
                val conv = db.conversations.get(payload.cid)
                // 重新入群：本地会话仍是非成员时重新校对
                if (conv == null || conv.isMember) return
                syncCheck(payload.cid)
            }
            "group.dissolved" -> {
                val payload = decodeGroupPayload(notify) ?: return
                val cid = payload.cid
                // Pending pulls for the cid are cancelled before it is marked left, so no pull
                // keeps running for that conversation.
                cancelPull(cid)
                db.transaction { db.conversations.markLeft(cid) }
            }
            "conv.updated" -> {
                val remote = runCatching {
                    decodeJson(ServerConversation.serializer(), notify.payload)
                }.getOrNull() ?: return
                applyRemoteConversation(remote)
            }
            "group.member_removed" -> {
                val payload = decodeGroupPayload(notify) ?: return
                if (selfId !in payload.userIds) return
                val cid = payload.cid
                cancelPull(cid)
                db.transaction { db.conversations.markLeft(cid) }
            }
            else -> Unit
        }
    }

    /**
     * Everything used after the transaction comes from values captured inside it. That is the
     * confirmed flag and the conversation snapshot paired with the acked seq.
     */
    suspend fun onSendAck(cid: Long, ack: SendAck) {
        // The ack write and the confirmation happen in one transaction.
        var confirmed = false
        val afterCommit = db.transaction {
            confirmed = markSendConfirmed(cid, ack)
            val conv = db.conversations.get(cid)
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
     * Writes the server's seq, id and time from [ack] onto the sent row. Returns true when the row
     * was already confirmed (its echo came first) or is gone; otherwise the conversation's cursor
     * moves over the new seq and false is returned.
     */
    private suspend fun markSendConfirmed(cid: Long, ack: SendAck): Boolean {
        val sent = db.messages.byClientId(cid, ack.clientMsgId)
        if (sent == null || sent.msgSeq > 0L) return true
        db.messages.update(sent.copy(msgSeq = ack.msgSeq, msgId = ack.msgId, ts = ack.ts, sendStatus = SendStatus.SENT, errorCode = 0))
        db.conversations.get(cid)?.let { c ->
            db.conversations.upsert(c.copy(remoteMaxSeq = maxOf(c.remoteMaxSeq, ack.msgSeq), readSeq = maxOf(c.readSeq, ack.msgSeq)))
        }
        runPullConversation(cid, ack.msgSeq)
        db.conversations.recomputeFromLocal(cid)
        return false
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
                db.transaction { runPullStore(cid, messages, to) }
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
        val stored = db.transaction { db.conversations.get(conversationId)?.let { db.conversations.upsert(storeMessages(it, items, null)); true } ?: false }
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
            minSeq = floor,
            syncedSeq = floor,
            remoteMaxSeq = maxOf(conversation.remoteMaxSeq, floor),
            hasMoreHistory = floor > previousFloor,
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

    /** 补发读回执（≤limit 个会话）；从队列头取，处理后移除；发送失败返回 false，该 cid 留在队列中。结束时调用 saveUnconfirmed。 */
    suspend fun sendReReports(limit: Int): Boolean {
        var sent = 0
        var ok = true
        while (sent < limit) {
            // Peeks without removing, so a cid whose send fails stays at the head for the next
            // call.
            val (cid, reported) = synchronized(lock) {
                reReports.firstOrNull()?.let { it to (it in reportedReads) }
            } ?: break
            // 已上报的会话不再发送，仅出队
            val conv = if (!reported) db.conversations.get(cid) else null
            // Missing conversations, or ones with readSeq 0, are dequeued without counting toward
            // limit; with limit 2 and queue [5,7,9] where 7 was already reported, 5 and 9 are sent
            // and 7 is dropped.
            if (conv != null && conv.readSeq > 0) {
                val payload = encodeJson(ReadAckReq.serializer(), ReadAckReq(cid, conv.readSeq))
                if (!connection.fire("READ_ACK", payload)) {
                    ok = false
                    // Leaving before the remove below keeps this cid queued.
                    break
                }
                sent++
            }
            synchronized(lock) { reReports.remove(cid) }
        }
        saveUnconfirmed()
        return ok
    }

    /** 端侧超前服务端（to 为服务端位置）：记日志、取消该会话的拉取，并在事务中按 to 重置本地状态。 */
    suspend fun serverBehind(cid: Long, to: Long) {
        ImLog.sink.log('E', "SyncEngine", "server behind client: cid=$cid to=$to", null)
        cancelPull(cid)
        db.transaction {
            serverBehindFill(cid, to)
        }
    }

    /** 记录群拉取信号；force 与已有信号取或。cid ≤ 0 时忽略。 */
    fun signalGroup(cid: Long, force: Boolean) {
        if (cid <= 0L) return
        synchronized(lock) {
            // Force is sticky: signalGroup(3, true) then signalGroup(3, false) leaves true.
            groupSignals[cid] = groupSignals[cid] == true || force
        }
    }

    /** 在事务中写入重拉结果并返回计数；空列表直接返回 0。 */
    internal suspend fun storeRefetched(cid: Long, msgs: List<ServerMessage>): Int {
        if (msgs.isEmpty()) return 0
        return db.transaction { db.messages.upsertFromServer(msgs.map { it.toLocal() }); msgs.size }
    }

    /** 对齐检查：无活动连接时跳过；记录检查时刻，读取会话版本号，
     *  按 500 一块分批（cid 为 null 时取全部成员会话），在 scope 中启动对账。 */
    suspend fun syncCheck(cid: Long?) {
        if (connection.active == null) return
        lastSyncCheckAt = System.currentTimeMillis()
        db.kv.put("last_sync_check_at", lastSyncCheckAt.toString())
        // A missing or non-numeric version is treated as 0.
        val mv = db.kv.get("conv_version")?.toLongOrNull() ?: 0L
        val convs = if (cid == null) {
            db.conversations.all().filter { it.isMember }
                .sortedBy { it.cid }
                .map { ConvSyncedSeq(it.cid, it.syncedSeq) }
        } else {
            db.conversations.get(cid)?.let { listOf(ConvSyncedSeq(it.cid, it.syncedSeq)) } ?: emptyList()
        }
        // 无会话时仍发送一个空块
        val batches = convs.chunked(500).ifEmpty { listOf(emptyList()) }
        // UNDISPATCHED runs syncCheckChunks on the caller's thread until its first suspension,
        // before syncCheck returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { syncCheck(batches, cid, mv) }
    }

    /**
     * Makes [cid] the conversation the user is looking at: its pulls jump the queue, and its
     * trailing gap is filled in the background.
     */
    fun setActiveConversation(cid: Long) {
        synchronized(lock) { activeCid = cid }
        scope.launch { autoFillTrailingGap(cid) }
    }

    /** The user opened [cid]: once it has settled, a conversation still behind is pulled. */
    suspend fun enter(cid: Long) {
        db.conversations.get(cid)?.let { checkGapAfter(it) }
    }

    companion object {
        /** 资料变更事件的 code。  */
        // 群资料变更的 system code。
        @JvmField
        val PROFILE_CODES: Set<String> = setOf(
            "group.name_changed",
            "group.notice_changed",
            "group.bot_added",
            "group.bot_removed",
            "group.bot_observe"
        )

        // 每页最多条数
        private const val PAGE_SIZE = 50

        private const val CMD_READ_ACK = "READ_ACK"

        /** 返回 [gaps] 中第一个包含 [seq] 的缺口, 没有则返回 null。  */
        fun absorbGapAt(seq: Long, gaps: List<MessageGap>): MessageGap? {
            // This is a linear scan with inclusive bounds that returns the first match. For gaps
            // [10..20], seq 20 matches and seq 21 gives null.
            for (g in gaps) {
                if (seq > g.toSeq || g.fromSeq > seq) {
                    continue
                }
                return g
            }
            return null
        }

        /** 从 notify.payload 解出 GroupMembersPayload；解不出返回 null。 */
        @JvmStatic
        fun decodeGroupPayload(n: Notify): GroupMembersPayload? {
            // Returns null when the payload is not a JsonObject or when decoding throws.
            val obj = n.payload as? JsonObject ?: return null
            return runCatching { decodeJson(GroupMembersPayload.serializer(), obj) }.getOrNull()
        }
    }
}

/** Drops the local messages and gaps of [cid] bounded by [to], clamps the conversation's seq range
 *  to [to] and stores it with a refreshed last message. */
internal suspend fun SyncEngine.serverBehindFill(cid: Long, to: Long) {
    // With no stored conversation the function returns before deleting anything, so messages and
    // gaps stay untouched.
    val conv = db.conversations.get(cid) ?: return
    db.messages.deleteGapRowsUpTo(cid, to)
    db.gaps.delete(cid, to)
    // Only lowers minSeq so the range never inverts: minSeq 50 with to 30 gives minSeq 30 and
    // maxSeq 30, while minSeq 10 with to 30 keeps 10.
    val newMin = min(conv.minSeq, to)
    db.conversations.upsert(
        refreshLast(
            conv.copy(
                remoteMaxSeq = to,
                minSeq = newMin,
                syncedSeq = to,
                // older history exists only while the range stays above the floor
                hasMoreHistory = newMin > conv.historyFloor
            )
        )
    )
}
