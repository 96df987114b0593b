/*
 * Supplies one Comparator<Any> whose ordering is picked by classId: range pairs by start, messages
 * by msgSeq, conversations by lastMsgTs or cid, or bare ranges.
 */
package im.core.sync.migrate

import im.core.model.Conversation
import im.core.model.Message

/**
 * Any classId outside 0..3 falls through to the LongRange ordering.
 */
internal class MigrateMergeComparator(private val classId: Int) : Comparator<Any> {
    /**
     * Each branch casts both arguments to the type its classId expects, so a mismatched argument
     * fails with ClassCastException; branch 2 swaps o1 and o2 to sort descending, so lastMsgTs 9
     * comes before 5.
     */
    override fun compare(o1: Any, o2: Any): Int = when (classId) {
        // Comparator<Pair<LongRange, *>> 的 start 升序
        0 -> compareValues(
            (o1 as Pair<LongRange, *>).first.first,
            (o2 as Pair<LongRange, *>).first.first,
        )
        // Comparator<Message> 的 msgSeq 升序
        1 -> compareValues((o1 as Message).msgSeq, (o2 as Message).msgSeq)
        // Comparator<Conversation> 的 lastMsgTs 降序
        2 -> compareValues((o2 as Conversation).lastMsgTs, (o1 as Conversation).lastMsgTs)
        // Comparator<Conversation> 的 cid 升序
        3 -> compareValues((o1 as Conversation).cid, (o2 as Conversation).cid)
        // 默认：LongRange 的 first 升序
        else -> compareValues((o1 as LongRange).first, (o2 as LongRange).first)
    }
}
