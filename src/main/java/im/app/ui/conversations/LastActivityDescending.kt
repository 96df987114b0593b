/*
 * Comparator that orders list entries by last activity, newest first.
 */
package im.app.ui.conversations

/** 按最后活跃时间降序 */
internal class LastActivityDescending : Comparator<ListEntry> {
    override fun compare(a: ListEntry, b: ListEntry): Int = compareValues(b.lastActivity, a.lastActivity)
}
