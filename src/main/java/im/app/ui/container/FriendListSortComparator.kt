/*
 * Orders users by the same label `FriendList` displays, so the list order matches the visible
 * names.
 */
package im.app.ui.container

import im.core.model.User

/** FriendList 按好友显示名排序的比较器。 */
        internal class FriendListSortComparator(
            val friendMap: Map<Long, FriendInfo>,
            val selfTenant: Long,
        ) : Comparator<User> {
    override fun compare(a: User, b: User): Int {
        val pinyinA = `FriendList$label`(friendMap, selfTenant, a)
        val pinyinB = `FriendList$label`(friendMap, selfTenant, b)
        // `compareValues` uses natural `String` order, which compares character codes rather than
        // applying locale collation.
        return compareValues(pinyinA, pinyinB)
    }
}
