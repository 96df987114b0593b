/*
 * Fills a LazyColumn with the flat contact list, and the class itself is the `LazyListScope`
 * content function. When `list` is empty, `count` is 0, so only the "empty" item is emitted. It
 * draws the query-dependent empty state through `FriendListItemLambda` with classId 0. Every other
 * item gets a fresh `FriendListItemsContent` that renders the row at its index.
 */
package im.app.ui.container

import androidx.compose.foundation.lazy.LazyListScope
import im.core.jsapi.OrgMemberChoice
import im.core.model.User
import im.core.presentation.OrgSelection

/**
 * 联系人平铺列表的 LazyColumn 内容:列表为空时先插入空态 item,再按下标逐个渲染成员行。
 */
internal class OrgMemberFriendListContent(
    private val list: List<User>,
    private val query: String,
    private val options: OrgMemberChoice.Options,
    private val selection: OrgSelection,
    private val selfId: Long,
    private val onTap: (User) -> Unit,
    private val friendMap: Map<Long, FriendInfo>,
    private val selfTenant: Long,
) : (LazyListScope) -> Unit {

    override fun invoke(content: LazyListScope) {
        // 列表为空时插入空态 item
        if (list.isEmpty()) {
            content.item(key = "empty") {
                FriendListItemLambda(query, 0).invoke(this)
            }
        }
        // Keys are `userId`, and LazyColumn keys must be unique, so `list` must not contain the
        // same user twice.
        content.items(
            count = list.size,
            key = { index -> list[index].userId },
        ) { idx ->
            FriendListItemsContent(
                items = list,
                options = options,
                selection = selection,
                selfId = selfId,
                onTap = onTap,
                friendMap = friendMap,
                selfTenant = selfTenant,
            ).invoke(this, idx)
        }
    }
}
