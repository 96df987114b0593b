/*
 * Renders one lazy-list row from a shared item list and picks the row type by kind: 0 shows a
 * group member with its user from a map, and any other value shows a tenant link.
 */
package im.app.ui.chat

import im.app.ui.group.MemberRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.app.ui.contacts.LinkRow
import im.core.model.GroupMember
import im.core.model.TenantLink
import im.core.model.User

class HistoryMembersItemContent(
    private val items: List<Any>,
    private val openSender: (Any) -> Unit,
    private val users: MutableState<*>,
    private val kind: Int,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        when (kind) {
            0 -> {
                val any = items[index] as GroupMember
                // A member missing from the map gets a null user.
                val map = users.value as Map<Long, User>
                // remember is keyed on openSender and the item, so the click action is rebuilt
                // only when one of them changes.
                MemberRow(member = any, user = map[(any).userId], onClick = remember(openSender, any) { StickerPageAction(9, openSender, any) })
            }
            else -> {
                val any2 = items[index] as TenantLink
                val list = users.value as List<*>
                // Here users holds the list itself, so isLast is true only for its final index,
                // for example index 4 of five links.
                LinkRow(link = any2, isLast = index == list.lastIndex, onClick = remember(openSender, any2) { StickerPageAction(15, openSender, any2) })
            }
        }
    }
}
