/*
 * Compares sync records for sorting by a single key, with the record type fixed when the
 * comparator is created.
 */
package im.core.sync

import im.core.model.Conversation
import im.core.model.Message
import im.core.protocol.ServerMessage
import kotlin.comparisons.compareValues

// 按 msgSeq（或会话 cid）升序比较；classId 决定比较的元素类型。
internal class ReportComparator(private val classId: Int) : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int = when (classId) {
        0 -> compareValues((a as Message).msgSeq, (b as Message).msgSeq)
        1 -> compareValues((a as ServerMessage).msgSeq, (b as ServerMessage).msgSeq)
        2 -> compareValues((a as ServerMessage).msgSeq, (b as ServerMessage).msgSeq)
        else -> compareValues((a as Conversation).cid, (b as Conversation).cid)
    }
}
