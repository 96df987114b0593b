package im.core.sync

import im.core.model.Conversation
import im.core.model.MessageGap
import im.core.protocol.Notify
import im.core.protocol.ServerConversation
import im.core.protocol.ServerMessage
import im.core.protocol.decodeJson
import im.data.room.RoomImDatabase
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 会话一致性 + 消息同步引擎。
 */
class SyncEngine(
    val selfId: Long,
    val db: RoomImDatabase,
    val scope: CoroutineScope,
) {
    /**
     * Single job that drains pendingAcks; onNewMessage starts a new one only when this is null or
     * no longer active, so bursts of messages share one job.
     */
    var ackTimer: Job? = null
    /**
     * Taken and nulled under lock in onDisconnected, then cancelled after the lock is released.
     */
    var reReportJob: Job? = null

    /**
     * Guards queued, running, dirty, pendingReads, readTimers, pendingAcks, ackTimer and
     * reReportJob in the code shown here; states is a concurrent map and is used outside it.
     */
    val lock = Any()

    // 排队 / 运行中的 cid → Job，均在 lock 内访问
    val queued = linkedMapOf<Long, Job>()
    val running = linkedMapOf<Long, Job>()

    // 待重排的 cid，断开时清空
    val dirty = hashSetOf<Long>()

    val states = ConcurrentHashMap<Long, Any>()

    // 待上报的已读位置 cid → seq，及其上报任务
    val pendingReads = hashMapOf<Long, Long>()
    /**
     * At most one job per cid; markRead cancels the old job before it stores a new one.
     */
    val readTimers = hashMapOf<Long, Job>()

    // 待确认的消息 cid → 最大 msgSeq
    val pendingAcks = hashMapOf<Long, Long>()

    /**
     * 失去成员身份：把 syncedSeq 之后到 untilSeq 的区间记为可补的缺口（可沿用以 syncedSeq 结尾的缺口），
     * 再以新的 syncedSeq 刷新会话末条。
     */
    suspend fun loseMembership(conv: Conversation, untilSeq: Long, reuseGap: Boolean) {
        // When minSeq equals syncedSeq, no gap is recorded and the conversation restarts as a
        // non-member instead.
        if (conv.minSeq == conv.syncedSeq) {
            restartAsNonMember(conv, untilSeq)
            return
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
        refreshLast(conv.copy(syncedSeq = untilSeq, remoteMaxSeq = maxOf(conv.remoteMaxSeq, untilSeq)))
    }

    suspend fun markRead(cid: Long, seq: Long) {
        val target = db.transaction { db.conversations.markRead(cid, seq) }
        // A non-positive target from the database means there is nothing to report, so no job is
        // scheduled.
        if (target <= 0L) return
        synchronized(lock) {
            // The stored seq only grows: pending 30 and a new target 25 keeps 30.
            pendingReads[cid] = maxOf(pendingReads[cid] ?: 0L, target)
            // 同一会话只保留一个上报任务
            readTimers.remove(cid)?.cancel()
            readTimers[cid] = scope.launch { flushRead(cid) }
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
        // runs.
        val (prevSeq, conv) = db.transaction { db.messages.insertIncoming(message) } ?: return
        flushSignals()
        val cid = message.cid
        val msgSeq = message.msgSeq
        // 记录待确认的最大序号；确认任务未在运行时启动
        synchronized(lock) {
            pendingAcks[cid] = maxOf(pendingAcks[cid] ?: 0L, msgSeq)
            val timer = ackTimer
            if (timer == null || !timer.isActive) {
                ackTimer = scope.launch { sendPendingAcks() }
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
}
