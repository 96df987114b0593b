/*
 * Sorts conversations newest first by lastTs, then sortTs, then id, all descending.
 */
package im.core.presentation

import im.core.model.Conversation

/** 会话列表排序：依次按各排序键降序比较。 */
object ConversationOrder : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValuesBy(b, a, { it.lastTs }, { it.sortTs }, { it.id })
}
