/*
 * Keeps the local database copy of per-message emoji reactions in step with the server. ensure
 * fetches snapshots once per (cid, seq) and records what each subscriber watches, so
 * onAuthenticated can refetch it after a reconnect. onNotify stores pushed changes. toggle writes
 * the flipped state locally, calls the server, and tracks overlapping toggles per (cid, seq,
 * emoji) in Pending. asked, pending, taps and watching are all read and written only under lock.
 */
package im.core.sync

import im.core.model.ImLog
import im.core.model.MessageReactions
import im.core.model.ReactionCount
import im.core.model.Reactions
import im.core.protocol.Notify
import im.core.protocol.ReactionChangedPayload
import im.core.protocol.ServerReaction
import im.core.protocol.decodeJson
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * 反应状态同步器。local-first:
 *
 *  - [ensure] 首次看到 seq 才拉一次快照;之后的变化只靠 `reaction.changed` 推送进入。
 *  - [onNotify] 收 `reaction.changed` 只持久化。
 *  - [toggle] 先乐观写本机,再发请求;同 (cid,seq,emoji) 多个在飞 toggle 只认最后一次点击,
 *    最后一次失败且全部请求结束后才回滚(见 [Pending])。
 */
internal class ReactionSync(
    private val selfId: Long,
    private val api: AppApi,
    internal val db: RoomImDatabase,
    private val scope: CoroutineScope,
) {
    /**
     * 同一 (cid,seq,emoji) 的在飞 toggle 状态。
     */
    private class Pending {
        /**
         * A null base means the emoji had no entry, and a rollback to it removes the entry.
         */
        var base: ReactionCount? = null  // 回滚目标:首次 toggle 前的本机值,收到服务端应答后更新为服务端值
        var last = 0L                    // 最近一次点击的序号
        var inFlight = 0                 // 在飞请求数
        var lastFailed = false           // 最近一次点击的请求是否失败
    }

    internal val lock = Any()
    private val asked = HashSet<Pair<Long, Long>>()                            // 已拉过的 (cid,seq),防重
    private val pending = HashMap<Triple<Long, Long, String>, Pending>()      // 每个 (cid,seq,emoji) 的在飞状态
    /**
     * One counter for all keys, raised under lock, so each tap number is unique and larger than
     * every earlier one.
     */
    private var taps = 0L

    // 每个订阅方当前要盯的 (cid, seq 列表),重连后据此重拉。
    internal val watching = LinkedHashMap<Any, Pair<Long, List<Long>>>()

    /** 重连鉴权后:清掉已拉记录,按当前订阅重拉一遍。*/
    fun onAuthenticated() {
        // Copies the subscriptions under lock so the launched loop iterates a snapshot, and clears
        // asked so every watched seq is fetched again.
        val again = synchronized(lock) {
            asked.clear()
            watching.map { it.key to it.value }
        }
        scope.launch {
            for ((key, value) in again) {
                try {
                    // Failures are logged per subscriber, so one failure does not stop the refetch
                    // of the rest.
                    ensure(value.first, value.second, key)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ImLog.sink.log('W', "ReactionSync", "refetch after reconnect failed: ${e.message}", null)
                }
            }
        }
    }

    /** 记下订阅方 [key] 要盯的 seq;对没拉过的 seq 调后端一次,写入本机。失败的 seq 移出 asked,下次 ensure 再试。*/
    suspend fun ensure(cid: Long, seqs: Collection<Long>, key: Any) {
        val todo = synchronized(lock) {
            // Replaces rather than merges: ensure(5, [1, 2], k) then ensure(5, [3], k) leaves k
            // watching only (5, [3]).
            watching[key] = cid to seqs.filter { it > 0 }
            // asked.add returns false for pairs already taken, so only new positive seqs remain;
            // reserving them before the request stops concurrent calls from fetching the same seq
            // twice.
            seqs.filter { it > 0 && asked.add(cid to it) }
        }
        if (todo.isEmpty()) return
        // 每次请求最多 100 条
        for (chunk in todo.distinct().sorted().chunked(100)) {
            try {
                val items = api.list(cid, chunk)
                val bySeq = items.associateBy { it.msgSeq }
                // Seqs the server omits are stored with an empty reaction list, which marks them
                // as fetched with no reactions.
                db.reactions.put(chunk.map { seq ->
                    val m = bySeq[seq]
                    MessageReactions(cid, seq, Reactions.ordered(m?.reactions.orEmpty().map { (it as ServerReaction).toModel() }), System.currentTimeMillis())
                })
            } catch (e: CancellationException) {
                // Releases the chunk's seqs so a later ensure retries them.
                synchronized(lock) { chunk.forEach { asked.remove(cid to it) } }
                throw e
            } catch (e: Exception) {
                synchronized(lock) { chunk.forEach { asked.remove(cid to it) } }
                ImLog.sink.log('W', "ReactionSync", "list reactions cid=$cid failed: ${e.message}", null)
            }
        }
    }

    /** 推送 `reaction.changed`:解析失败或 cid/seq 无效则忽略,否则写入本机。*/
    suspend fun onNotify(note: Notify) {
        if (note.event != "reaction.changed") return
        // A payload that fails to decode gives null and is dropped without logging.
        val d = runCatching { decodeJson(ReactionChangedPayload.serializer(), note.payload) }.getOrNull() ?: return
        if (d.cid <= 0 || d.msgSeq <= 0) return
        db.transaction {
            db.reactions.put(listOf(MessageReactions(d.cid, d.msgSeq, Reactions.ordered(d.reactions.map { (it as ServerReaction).toModel() }), System.currentTimeMillis())))
        }
    }

    /** 切换本人对某条消息某个 emoji 的反应。*/
    suspend fun toggle(cid: Long, msgSeq: Long, emoji: String) {
        // An unknown emoji throws IllegalArgumentException before anything is written.
        require(emoji in Reactions.EMOJIS) { "unknown emoji $emoji" }
        val key = Triple(cid, msgSeq, emoji)
        var tap = 0L
        lateinit var p: Pending
        // Read, flip and write run in one transaction. A mine entry with count 3 becomes count 2
        // without selfId, and a missing entry becomes count 1 with userIds [selfId].
        val on = db.transaction {
            val ds = db.reactions.get(cid, msgSeq)
            val curs = ds?.reactions.orEmpty()
            val cur = curs.find { it.emoji == emoji }
            // 1 乐观本机翻转这一 emoji:已点则撤销,否则加上本人
            val r = if (cur?.mine == true) cur.copy(count = cur.count - 1, userIds = cur.userIds - selfId, mine = false)
            else ReactionCount(
                count = (cur?.count ?: 0) + 1,
                emoji = emoji,
                userIds = ((cur?.userIds ?: emptyList()) - selfId) + selfId,           // 本人放到末尾
                mine = true,
            )
            // 其它 emoji 不动,整体重新排序
            val o = Reactions.ordered(curs.filterNot { it.emoji == emoji } + r)
            db.reactions.put(listOf(MessageReactions(cid, msgSeq, o, System.currentTimeMillis())))
            // 2 记下这次点击的序号;首个在飞 toggle 记下回滚目标
            synchronized(lock) {
                tap = ++taps
                // base is captured only when the first overlapping toggle creates Pending, from
                // the value before the flip.
                p = pending[key] ?: Pending().apply { base = curs.find { it.emoji == emoji }; pending[key] = this }
                p.last = tap
                // A new tap clears any failure of an older tap, so that failure causes no
                // rollback.
                p.lastFailed = false
                p.inFlight++
            }
            // 翻转后本人是否点着
            o.any { it.emoji == emoji && it.mine }
        }
        try {
            // on is the target state rather than a flip, so repeated taps each send an absolute
            // value.
            val item = api.set(cid, msgSeq, emoji, on)
            val server = Reactions.ordered(item.reactions.map { (it as ServerReaction).toModel() })
            val latest = synchronized(lock) {
                // Every reply, even a stale one, moves the rollback target to the server's value.
                p.base = server.find { it.emoji == emoji }
                p.last == tap
            }
            // 只有最后一次点击的应答才覆盖本机
            if (latest) {
                db.reactions.put(listOf(MessageReactions(cid, msgSeq, server, System.currentTimeMillis())))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            synchronized(lock) {
                // Only a failure of the newest tap is recorded, and the exception still reaches
                // the caller.
                if (p.last == tap) p.lastFailed = true
            }
            throw e
        } finally {
            val restore = synchronized(lock) {
                p.inFlight--
                if (p.inFlight <= 0) {
                    pending.remove(key)
                    // Runs after success, failure or cancellation; listOfNotNull turns a null base
                    // into an empty list, so the rollback deletes this emoji.
                    if (p.lastFailed) listOfNotNull(p.base) else null
                } else {
                    null
                }
            }
            // 全部请求结束且最后一次失败:回滚到 base
            if (restore != null) {
                // NonCancellable lets the rollback write finish even while the caller is being
                // cancelled.
                withContext(NonCancellable) {
                    db.transaction {
                        val curs = db.reactions.get(cid, msgSeq)?.reactions.orEmpty()
                        // Only this emoji is replaced, so changes to other emojis made meanwhile
                        // stay.
                        val rolled = Reactions.ordered(curs.filterNot { it.emoji == emoji } + restore)
                        db.reactions.put(listOf(MessageReactions(cid, msgSeq, rolled, System.currentTimeMillis())))
                    }
                }
            }
        }
    }
}
