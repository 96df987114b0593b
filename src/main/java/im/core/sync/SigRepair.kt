/*
 * Finds stored messages with no signature and refetches them from the server in contiguous seq
 * ranges, one conversation at a time. The two SyncEngine hooks registered in init both lead to
 * scheduleLocked. The sync-check-done listener fires once when armed and flips started, and send
 * acknowledgements schedule delayed rounds only after that. scheduleLocked keeps at most one job,
 * and a trigger that arrives mid-round sets rerun so the job loops once more. runRound orders
 * conversations and shares one Pacer across them, while repairConversation pages through missing
 * seqs and hands fetched rows to storeRefetched; any false result ends the round.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.model.Conversation
import im.core.model.ImLog
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 前台签名修复引擎：扫"库里 sig 留空的消息"，按区间静默 range 补 sig。
 *
 * 触发时机：
 *  1. [SyncEngine.syncCheckDoneListeners]：[armed] 时同步检查完成即翻 started 并立即调度首轮扫描；
 *  2. [SyncEngine.onSendAcked]：started 之后延迟 [Config.triggerDelayMs] 再调度一轮。
 *
 * 拉取策略：
 *  - 当前活跃 cid 优先；
 *  - 单 cid 内取 sig 缺失的 seq 列表 → 合并成 ≤[Config.segmentMax] 长度的连续区间，从近向远扫；
 *  - 每段 [AppApi.range]，过滤 `(cid, msgSeq)` 命中请求区间的行交 [SyncEngine.storeRefetched]；
 *  - 请求之间间隔 [Config.requestGapMs]。
 */
class SigRepair(
    private val db: RoomImDatabase,
    private val messages: AppApi,
    private val sync: SyncEngine,
    private val scope: kotlinx.coroutines.CoroutineScope,
) {

    /**
     * segmentMax caps the seqs covered by one range request; batch caps the seqs read per database
     * page.
     */
    data class Config(
        val triggerDelayMs: Long = 5_000L,
        val requestGapMs: Long = 1_000L,
        val segmentMax: Int = 100,
        val batch: Int = 500,
    )

    private val config = Config()
    /**
     * Guards armed, started and scheduling, which are reached from both SyncEngine callbacks.
     */
    internal val lock = Any()
    internal var job: Job? = null
    /**
     * True only while runRound executes, so triggers during the initial delay are absorbed without
     * requesting a rerun.
     */
    private var running = false
    internal var rerun = false
    /** 只放行一次的门控：外部武装 [armed]，同步检查完成回调翻 started 并调度首轮扫描；
     *  started 之前的 [SyncEngine.onSendAcked] 触发一律忽略。 */
    internal var started = false
    /**
     * Set from outside and consumed by the first sync-check-done callback, so later sync checks do
     * not start scans.
     */
    var armed = false

    init {
        // 同步检查完成：仅在已武装时放行一次，翻 started 并立即扫描
        sync.syncCheckDoneListeners.add {
            synchronized(lock) {
                if (!armed) return@add
                armed = false
                started = true
                scheduleLocked(0)
            }
        }
        // 发送确认后的消息可能缺 sig：started 之后延迟 [Config.triggerDelayMs] 触发一次扫描
        sync.onSendAcked = {
            synchronized(lock) {
                // Acks that arrive before started do nothing.
                if (started) scheduleLocked(config.triggerDelayMs)
            }
        }
    }

    /**
     * 扫描单个会话的 sig 缺行并逐段补齐。
     * 返回 true = 该 cid 无 sig 缺行可补、全补完或已不可拉取；false = 本轮应停止（请求失败或服务端不返回 sig）。
     */
    private suspend fun repairConversation(c: Conversation, pacer: Pacer): Boolean {
        val cid = c.cid
        val floor = c.historyFloor
        // Unbounded above on the first page; later pages are bounded by the last seq of the
        // previous page.
        var before = Long.MAX_VALUE
        // 按页向更早的 seq 扫，直到没有 sig 缺行
        while (true) {
            val seqs = db.messages.sigMissingSeqsAfter(cid, floor, before, config.batch)
            if (seqs.isEmpty()) return true

            // 合并连续区间，单段 ≤ segmentMax
            val segments = ArrayList<LongRange>()
            var curStart = -1L
            var curEnd = -1L
            // Example: seqs 9, 3, 4, 5 become segments 3..5 and 9..9.
            for (s0 in seqs.distinct().sorted()) {
                when {
                    curStart < 0 -> { curStart = s0; curEnd = s0 }
                    // Example with segmentMax 100: with curStart 1, seq 101 gives 100 >= 100 and
                    // starts a new segment, so a segment never exceeds segmentMax seqs.
                    s0 != curEnd + 1 || (s0 - curStart) >= config.segmentMax -> {
                        segments.add(LongRange(curStart, curEnd)); curStart = s0; curEnd = s0
                    }
                    else -> curEnd = s0
                }
            }
            // Flushes the segment still open after the loop.
            if (curStart >= 0) segments.add(LongRange(curStart, curEnd))

            // 段从近向远扫（倒序）
            for (seg in segments.asReversed()) {
                pacer.beforeRequest()
                val rows = try {
                    messages.range(cid, seg.first, seg.last)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiException) {
                    when (e.code) {
                        4000, 4001 -> {
                            // 整个会话不可再拉：floor 之后全部跳过修复，结束该 cid
                            db.messages.skipSigRepair(cid, floor + 1, Long.MAX_VALUE)
                            return true
                        }
                        4008 -> {
                            // 该段不可拉：跳过该段，继续下一段
                            db.messages.skipSigRepair(cid, seg.first, seg.last)
                            continue
                        }
                        else -> {
                            ImLog.w("SigRepair", "repair cid=$cid [${seg.first},${seg.last}] failed: ${e.code}")
                            // Any other code ends the whole round.
                            return false
                        }
                    }
                } catch (e: Exception) {
                    ImLog.w("SigRepair", "repair cid=$cid [${seg.first},${seg.last}] failed", e)
                    return false
                }
                // Rows outside this conversation or the requested segment are discarded.
                val filtered = rows.filter { it.cid == cid && it.msgSeq in seg }
                // 服务端返回 sig=null 的行 → 停止本轮，不带空 sig 入库
                if (filtered.any { it.sig == null }) {
                    ImLog.i("SigRepair", "server sends no sig, signature repair stops this round")
                    return false
                }
                sync.storeRefetched(cid, filtered)
            }

            before = seqs.last()
        }
    }

    /**
     * 跑一轮：当前活跃 cid 优先，逐会话修复；任一会话返回 false 即停止本轮并返回 false。
     */
    private suspend fun runRound(): Boolean {
        // 当前活跃 cid 优先
        val active = sync.activeCid
        // Descending on a Boolean puts the active cid first, then the newest server seq and time,
        // with cid as the final tie-break.
        val sortedConvs = db.conversations.all().sortedWith(
            compareByDescending<Conversation> { it.cid == active }
                .thenByDescending { it.lastMsgSeq }
                .thenByDescending { it.lastMsgTs }
                .thenByDescending { it.cid }
        )
        // One pacer per round, so the gap also applies between conversations and only the round's
        // first request is immediate.
        val pacer = Pacer()
        for (c in sortedConvs) {
            if (!repairConversation(c, pacer)) return false
        }
        return true
    }

    internal fun scheduleLocked(delayMs: Long) {
        if (job?.isActive == true) {
            // 轮次进行中的触发不打断当前轮，记 rerun 轮末补一轮
            if (running) rerun = true
            return
        }
        // Starting lazily assigns job before the body runs, so the body's final job = null always
        // comes after the assignment.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                do {
                    // Cleared before each round; a trigger arriving during the round sets it
                    // again.
                    synchronized(lock) { rerun = false }
                    // Every rerun reuses the delay of the trigger that created the job; a job
                    // created with 0 reruns immediately.
                    val t = delayMs
                    if (t > 0) delay(t)
                    synchronized(lock) { running = true }
                    var again = false
                    try {
                        // The result is ignored: a failed round just ends, and the next trigger
                        // starts a new one.
                        runRound()
                    } finally {
                        synchronized(lock) {
                            running = false
                            again = rerun
                            // With no rerun requested the job is released here, so a later trigger
                            // launches a fresh one.
                            if (!again) job = null
                        }
                    }
                } while (again)
            } finally {
                // Lets the next trigger launch a fresh job.
                synchronized(lock) { if (job === coroutineContext[Job]) job = null }
            }
        }
        job!!.start()
    }

    /** 请求之间按 [Config.requestGapMs] 间隔，首个请求不等待 */
    private inner class Pacer {
        private var first = true
        suspend fun beforeRequest() {
            if (!first) {
                delay(config.requestGapMs)
            }
            first = false
        }
    }
}
