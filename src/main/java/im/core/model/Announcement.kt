/*
 * Holds one announcement's display fields and read and ack timestamps, and derives its unread
 * state and whether a level-2 alert still awaits acknowledgement at a given time, where an
 * expireAt of 0 never expires.
 */
package im.core.model

/**
 * One announcement a member can see.
 *
 * [readAt] is 0 while unread; [ackedAt] is only meaningful for a force-alert
 * [level] of 2.
 */
data class Announcement(
    val announcementId: Long,
    val source: String,
    val sourceName: String,
    val publisherName: String,
    val title: String,
    val body: String,
    val level: Int,
    val publishedAt: Long,
    val expireAt: Long,
    val readAt: Long,
    val ackedAt: Long,
    val coverUrl: String,
    val appId: Long,
) {
    /**
     * Any nonzero readAt counts as read; unlike expireAt in needsAck, it is never compared with
     * the current time.
     */
    val isUnread: Boolean get() = readAt == 0L

    /** Whether it must be force-acked (level 2 + unacked + still in validity). */
    fun needsAck(now: Long): Boolean =
        level == 2 && ackedAt == 0L && (expireAt == 0L || expireAt > now)
}
