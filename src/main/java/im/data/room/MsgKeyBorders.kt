package im.data.room

import androidx.room.util.performSuspending

/** The local id of the first message of [cid] at or after [mid] (the whole conversation when null), or [none]. */
internal suspend fun RoomImDatabase.firstMid(cid: Long, mid: Long?, none: Long): Long =
    border("SELECT local_id FROM message WHERE cid = ? AND local_id >= ? ORDER BY local_id LIMIT 1", cid, mid ?: Long.MIN_VALUE) ?: none

/** The local id of the last message of [cid] at or before [mid] (the whole conversation when null), or [none]. */
internal suspend fun RoomImDatabase.lastMid(cid: Long, mid: Long?, none: Long): Long =
    border("SELECT local_id FROM message WHERE cid = ? AND local_id <= ? ORDER BY local_id DESC LIMIT 1", cid, mid ?: Long.MAX_VALUE) ?: none

private suspend fun RoomImDatabase.border(sql: String, cid: Long, mid: Long): Long? =
    performSuspending((messageDao as MessageDao_Impl).__db, true, false) { c ->
        val stmt = c.prepare(sql)
        try {
            stmt.bindLong(1, cid)
            stmt.bindLong(2, mid)
            if (stmt.step()) stmt.getLong(0) else null
        } finally {
            stmt.close()
        }
    }
