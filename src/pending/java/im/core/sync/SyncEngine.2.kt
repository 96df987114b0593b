/*
 * Merges conversation snapshots from the server into the local Room database and reports whether
 * each conversation still needs a message pull. applyServerConversation reads the local row. It
 * then either builds a new Conversation from the server data or merges the two according to
 * version and membership. After saving, it signals group changes and cancels pulls for
 * conversations the user is no longer a member of. Before a merge that resets the conversation, it
 * deletes local messages, reactions and gaps below the new visible start. A companion helper finds
 * the gap that contains a given sequence number.
 */
package im.core.sync

import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.MessageGap
import im.core.network.ImConnection
import im.core.protocol.ServerConversation
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

class SyncEngine(
    private val selfId: Long,
    private val connection: ImConnection,
    private val db: RoomImDatabase,
    private val messageApi: AppApi,
    private val conversationApi: AppApi,
    private val scope: CoroutineScope,
    private val config: SyncConfig
) {

    private val lock = Any()
    private val queued = linkedMapOf<Long, Job>()
    private val running = linkedMapOf<Long, Job>()
    private val dirty = HashSet<Long>()
    private val states = ConcurrentHashMap<Long, ConvSyncState>()
    private val pendingReads: HashMap<Long, Long> = HashMap()
    private val reportedReads = HashSet<Long>()
    private val reReports = ArrayDeque<Long>()
    private val unconfirmedMutex = Mutex()
    private var savedUnconfirmed: String = "[]"
    private var unconfirmedLoaded = false
    private val readTimers = HashMap<Long, Job?>()
    private val pendingAcks = HashMap<Long, Long>()
    private var ackTimer: Job? = null
    private var reReportJob: Job? = null

    /** 当前处于前台的会话。  */
    @Volatile
    var activeCid: Long? = null

    /**
     * Half of Long.MIN_VALUE leaves room to subtract from this value without wrapping past
     * Long.MIN_VALUE.
     */
    @Volatile
    private var lastSyncCheckAt: Long = Long.MIN_VALUE / 2

    @Volatile
    var onGroupSignals: ((gids: List<Long>, asks: List<Long>, kicks: List<Long>, badges: List<Long>, securityGroupRefresh: List<Long>) -> Unit)? =
        null

    /** SEND_ACK 落库后的回调。  */
    @Volatile
    var onSendAcked: ((clientNo: Int?, peer: Boolean) -> Unit)? = null

    private val groupSignals = HashMap<Long, LongArray>()
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so listeners can be added or removed while
     * the list is being walked.
     */
    private val syncCheckDoneListeners = CopyOnWriteArrayList<() -> Unit>()
    private val _refreshing = MutableStateFlow(false)

    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    private val late = LateTargets(db)
    private val fillingGaps: HashSet<Long> = HashSet()

    /** 把服务器下发的会话合并进本地库; 返回该会话是否仍需拉取消息。  */
    private suspend fun applyServerConversation(server: ServerConversation): Boolean {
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
                activeAt = server.updatedAt,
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
                    lastVisibleSeq = lastVisible?.msgSeq ?: 0L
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

    companion object {
        /** 资料变更事件的 code。  */
        private val PROFILE_CODES: Set<String> = setOf(
            "group.name_changed",
            "group.notice_changed",
            "group.bot_added",
            "group.bot_removed",
            "group.bot_observe"
        )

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
    }
}
