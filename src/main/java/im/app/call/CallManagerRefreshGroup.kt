/*
 * Rebuilds the group call board for one conversation, either dropping that conversation's entry or
 * merging the server's call into the existing board.
 */
package im.app.call

import im.core.protocol.ServerCall

/** Refresh one group's call card from the server's call.  A null or non-matching
 *  call clears the card. */
internal fun CallManager.refreshGroupBoard(cid: Long, call: ServerCall?) {
    val b = _board.value
    val next = if (call == null || call.cid != cid
        || call.convType != 2) {
        b.copy(calls = b.calls - cid)
    } else {
        b.apply(call)
    }
    _board.value = next
}
