/*
 * Keeps a conversation's sync cursor in step with server sync_gap notices and re-queues pulls when
 * a conversation is still behind. applyGap reads the stored conversation, builds an updated copy,
 * records a local MessageGap when messages already exist below the skipped range, and writes the
 * row back only if it changed. checkGapAfter waits, re-reads the same row and calls enqueuePulls
 * for members whose syncedSeq trails remoteMaxSeq. Both methods share db.conversations as their
 * state.
 */
package im.core.sync

import im.core.model.Conversation
import im.core.model.MessageGap
import im.core.protocol.SyncGap
import kotlinx.coroutines.delay

/**
 * 增量同步引擎。
 */
class SyncEngine internal constructor(
    private val config: SyncConfig,
    private val db: im.data.room.RoomImDatabase,
) {
    enum class Refetch {
        DONE,
        GONE,
        RETRY,
    }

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
                                    lastSeq = invisibleTo,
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
}
