/*
 * Draws the member at index `idx` by passing `MemberRow` a copy of the user whose name is the
 * label from `FriendList$label`. That label is the same one `FriendListSortComparator` sorts by,
 * so rows appear in the order of the names shown.
 */
package im.app.ui.container

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import im.core.jsapi.OrgMemberChoice
import im.core.model.User
import im.core.presentation.OrgSelection
import im.core.presentation.ProfileRules

/** FriendList 中按下标渲染一行成员:名字替换为好友显示名,副标题为 IM 号。 */
internal class FriendListItemsContent(
    private val items: List<User>,
    private val options: OrgMemberChoice.Options,
    private val selection: OrgSelection,
    private val selfId: Long,
    private val onTap: (User) -> Unit,
    private val friendMap: Map<Long, FriendInfo>,
    private val selfTenant: Long,
)  {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // `idx` must lie in `0 until items.size`. `OrgMemberFriendListContent` guarantees this by
        // setting `count = list.size`.
        val u = items[idx]
        MemberRow(
            u = u.copy(name = `FriendList$label`(friendMap, selfTenant, u)),
            query = ProfileRules.imIdLabel(u),
            options = options,
            selection = selection,
            selfId = selfId,
            onTap = remember(onTap, u) { { onTap(u) } },
        )
    }
}
