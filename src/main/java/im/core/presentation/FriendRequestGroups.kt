/*
 * Pairs a title with the friend requests listed under it.
 */
package im.core.presentation

import im.core.model.FriendRequest

object FriendRequestGroups {
    data class Group(val title: String, val requests: List<FriendRequest>)
}
