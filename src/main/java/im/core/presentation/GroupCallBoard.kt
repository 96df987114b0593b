/*
 * Keeps one group call per conversation and folds server call updates into a new immutable board.
 * Ended call ids are remembered so that stale updates cannot bring a call back.
 */
package im.core.presentation

import im.core.protocol.ServerCall

/** 群通话看板：按会话记录进行中的群通话，并保留最近结束的通话 id。 */
data class GroupCallBoard(
    val calls: Map<Long, ServerCall>,
    val ended: List<Long>,
) {
    /**
     * Only convType 2 is tracked. Any update for an id already in ended is ignored.
     */
    fun apply(call: ServerCall): GroupCallBoard = if (call.convType != 2 || call.callId in ended) this else {
        val current = calls[call.cid]
        when {
            call.state == "ended" -> copy(
                calls = if (current?.callId == call.callId) calls - call.cid else calls,
                ended = (ended + call.callId).takeLast(100))
            // A newer or equal-time call replaces an older one in the same conversation.
            current == null || current.callId == call.callId || current.createdAt <= call.createdAt ->
                copy(calls = calls + (call.cid to call))
            else -> this
        }
    }
}
