/*
 * Plain data types for notification adoption; Plan keeps conversations in insertion order without
 * duplicates.
 */
package im.core.presentation

/**
 * 通知接管:已展示的通知记录,以及据此得出的要保留的会话和要取消的通知。
 */
class NotifyAdoption {

    data class Posted(val tag: String?, val id: Int, val uid: Long, val cid: Long, val legacyThread: Boolean)

    data class Plan(val conversations: LinkedHashSet<Long>, val cancel: ArrayList<Posted>)
}
