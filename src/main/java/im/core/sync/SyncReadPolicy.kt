package im.core.sync

import im.data.room.RoomImDatabase

/** The local side of clearing a conversation's marked-unread flag when it is opened. */
internal object SyncReadPolicy {
    /** Clears the flag of [cid]; returns the read seq it had, or null when it was not marked. */
    suspend fun clearMarkedLocally(db: RoomImDatabase, cid: Long): Long? {
        val c = db.conversations.get(cid) ?: return null
        if (!c.markedUnread) return null
        db.conversations.upsert(c.copy(markedUnread = false))
        return c.readSeq
    }

    /** The server was not told: marks [cid] unread again while nothing past [unreadEnd] was read. */
    suspend fun floorPendingUnread(db: RoomImDatabase, cid: Long, unreadEnd: Long) {
        val c = db.conversations.get(cid) ?: return
        if (c.readSeq <= unreadEnd) db.conversations.upsert(c.copy(markedUnread = true))
    }
}
