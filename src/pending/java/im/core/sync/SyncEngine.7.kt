/*
 * Coordinates per-conversation sync state: it fills history gaps by fetching one page from the
 * server and applying it in a database transaction, ends pulls subject to a dirty mark, and sends
 * batched read acknowledgements over the connection. Every mutable collection except states is
 * guarded by the single lock, while database and network calls run outside it. fillGap claims a
 * gap key in fillingGaps and always releases it in finally. flushRead snapshots pending reads
 * under the lock, sends them without holding it, and then re-checks each entry before removing it.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.network.ImConnection
import im.core.protocol.ReadAckReq
import im.core.protocol.encodeJson
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SyncEngine(
    val connection: ImConnection,
    val db: RoomImDatabase,
    val messageApi: AppApi,
    val scope: CoroutineScope,
) {
    /**
     * Guards running, dirty, pendingReads, reportedReads, readTimers and fillingGaps; states is a
     * concurrent map and is also written outside this lock.
     */
    val lock = Any()
    val running = LinkedHashMap<Long, Job>()
    val dirty = HashSet<Long>()
    val states = ConcurrentHashMap<Long, SyncState>()
    val pendingReads = HashMap<Long, Long>()
    val reportedReads = HashSet<Long>()
    val readTimers = HashMap<Long, Job>()
    val fillingGaps = HashSet<Pair<Long, Long>>()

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
                closeGap(gap)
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
                closeGap(gap)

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
            scope.launch { afterReadFlush() }
        }
        return fired
    }

    companion object {
        // 每页最多条数
        private const val PAGE_SIZE = 50

        private const val CMD_READ_ACK = "READ_ACK"

    }
}
