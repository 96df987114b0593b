/*
 * Closed set of relation states. Friends carries a remark, Incoming carries a request id and
 * message, and the other cases carry no data.
 */
package im.core.presentation

sealed interface FriendRelation {
    data object Self : FriendRelation
    data object Bot : FriendRelation
    data object Linked : FriendRelation
    data class Friends(val remark: String) : FriendRelation
    data class Incoming(val requestId: Long, val message: String) : FriendRelation
    data object Outgoing : FriendRelation
    data object Stranger : FriendRelation
}
