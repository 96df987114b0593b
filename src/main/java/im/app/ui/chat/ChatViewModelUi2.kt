/*
 * Packs two lists, a map and two longs into an Extra, keeping the argument order.
 */
package im.app.ui.chat

import im.core.model.FriendRequest
import im.core.model.Friend
import im.core.model.GroupMember
internal fun toExtra(list: List<GroupMember>, map: Map<Long, Friend>?, list1: List<FriendRequest>, first: Long, second: Long): Extra =
    Extra(list, map, list1, first, second)
