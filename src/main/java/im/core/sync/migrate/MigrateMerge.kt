/*
 * Holds the records of a migration merge: a receiver's sequence bounds and gaps, a sender's
 * visible and retained bounds with a lo..hi span and gaps, and the merged result.
 */
package im.core.sync.migrate

import im.core.model.Message
import im.data.room.RoomImDatabase
import im.data.room.upsertFromServer

internal object MigrateMerge {

    internal data class Recv(
        val minSeq: Long,
        val syncedSeq: Long,
        val minVisibleSeq: Long,
        val retainedFromSeq: Long,
        val remoteMaxSeq: Long,
        val gaps: List<GapSpan>,
    )

    internal data class Send(
        val minVisibleSeq: Long,
        val retainedFromSeq: Long,
        val lo: Long,
        val hi: Long,
        val gaps: ArrayList<GapSpan>,
    )

    /**
     * readSeq is the only nullable field, so a result can carry no read position at all.
     */
    internal data class Result(
        val minSeq: Long,
        val syncedSeq: Long,
        val remoteMaxSeq: Long,
        val retainedFromSeq: Long,
        val hasMoreHistory: Boolean,
        val gaps: ArrayList<GapSpan>,
        val readSeq: Long?,
    )

    /**
     * Stores the imported messages that are well formed (a positive seq and a type) as the server
     * sent them; returns how many were stored.
     */
    suspend fun verifyAndStore(messages: List<Message>, db: RoomImDatabase): Int {
        val ok = messages.filter { it.msgSeq > 0 && it.type.isNotEmpty() }
        db.upsertFromServer(ok)
        return ok.size
    }
}
