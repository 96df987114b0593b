/*
 * Tracks read-receipt resends, per-conversation group pull signals and alignment checks with the
 * server. One lock guards the in-memory queues, and database and network calls run outside it.
 * sendReReports drains the resend queue, serverBehind resets one conversation to the server
 * position, and syncCheck hands batched synced positions to a coroutine in scope.
 */
package im.core.sync

import im.core.model.ImLog
import im.core.network.ImConnection
import im.core.protocol.ConvSyncedSeq
import im.core.protocol.ReadAckReq
import im.core.protocol.encodeJson
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** 同步引擎：读回执补发、群拉取信号、对齐检查。 */
class SyncEngine(
    private val connection: ImConnection,
    private val db: RoomImDatabase,
    private val scope: CoroutineScope,
    private val reportedReads: HashSet<Long>,
) {
    /**
     * Guards reReports and groupSignals, which are plain non-thread-safe collections.
     */
    private val lock = Any()
    /** 待补发读回执的会话 cid 队列。 */
    private val reReports = ArrayDeque<Long>()
    /** 上次对齐检查发出的时刻（毫秒）。 */
    @Volatile private var lastSyncCheckAt: Long = 0

    /** 按 cid 记录的群拉取信号（true = force）。 */
    private val groupSignals = HashMap<Long, Boolean>()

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
            db.deleteAll(cid)
            db.conversations.updateSyncedSeq(cid, to)
            db.conversations.dismissedReported(cid)
            db.conversations.trim()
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
    internal suspend fun storeRefetched(cid: Long, msgs: ArrayList<ConvSyncedSeq>): Int {
        if (msgs.isEmpty()) return 0
        return db.transaction { hideLocal(cid, msgs) }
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
        scope.launch(start = CoroutineStart.UNDISPATCHED) { syncCheckChunks(batches, cid, mv) }
    }
}
