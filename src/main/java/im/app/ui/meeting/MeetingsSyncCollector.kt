/*
 * Collects the board sync flow for as long as the calling coroutine lives. The collector shares a
 * reference to the previously seen set, and that set starts empty.
 */
package im.app.ui.meeting

import im.app.ui.chat.ChatScreenCollector
import im.app.meeting.MeetingBoard
import kotlin.jvm.internal.Ref

class MeetingsSyncCollector(private val board: MeetingBoard) {
    suspend fun run() {
        // Last seen sync set, shared with the collector.
        val prev = Ref.ObjectRef<Set<*>>()
        prev.element = emptySet<Any?>()
        board.active.collect(ChatScreenCollector(8, prev, board))
    }
}
