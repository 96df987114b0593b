/*
 * Builds navigation route strings by putting arguments into fixed path and query templates, and
 * resolves a chat id by preferring an existing local conversation over opening a new one.
 */
package im.app

import im.core.model.ConvType
import im.core.model.Conversation

object Routes {
    /**
     * Booleans are written as true or false, so assistant(5) gives assistant?sid=5&rise=false.
     */
    fun assistant(sid: Long = 0L, rise: Boolean = false): String =
        "assistant?sid=$sid&rise=$rise"

    fun calendarEdit(id: Long, day: Long = 0L, book: Int = 0, msg: Int = 0): String =
        "calendar/edit?id=$id&day=$day&book=$book&msg=$msg"

    /**
     * The seqs values are joined with commas and nothing is URL-encoded: an empty list gives
     * "seqs=", and [3, 7] gives "seqs=3,7".
     */
    fun report(type: Int, uid: Long = 0L, gid: Long = 0L, cid: Long = 0L, seqs: List<Long> = emptyList()): String =
        "report/$type?uid=$uid&gid=$gid&cid=$cid&seqs=${seqs.joinToString(",")}"

    /**
     * Returns the cid of the first not-deleted SINGLE conversation with [peerId] among the
     * conversations returned by [load]; if there is none, returns the result of [openChat]
     * for [peerId]. Failures of [load] and [openChat] propagate to the caller.
     */
    suspend fun localFirst(
        peerId: Long,
        load: suspend () -> List<Conversation>,
        openChat: suspend (Long) -> Long
    ): Long =
        load().firstOrNull { it.type == ConvType.SINGLE && it.peerId == peerId && !it.isDeleted }?.cid
            ?: openChat(peerId)
}
