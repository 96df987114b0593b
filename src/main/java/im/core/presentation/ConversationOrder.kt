/*
 * Sorts conversations newest first by lastTs, then sortTs, then id, all descending. Built with a
 * classId it compares the other lists it orders: 7 and 8 messages by ascending msgSeq, any other id
 * reminders by ascending time.
 */
package im.core.presentation

import im.core.model.Conversation
import im.core.model.Message

class ConversationOrder(private val classId: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = when (classId) {
        7, 8 -> compareValues((a as Message).msgSeq, (b as Message).msgSeq)
        else -> compareValues((a as MessageReminder).at, (b as MessageReminder).at)
    }

/** 会话列表排序：依次按各排序键降序比较。 */
companion object : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValuesBy(b, a, { it.lastMsgTs }, { it.updatedAt }, { it.cid })
}
}
