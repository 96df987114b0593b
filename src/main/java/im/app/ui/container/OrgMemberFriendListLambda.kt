/*
 * Stores all nine arguments of `FriendList` so the caller can hand over one object and invoke it
 * later. `invoke` forwards them unchanged; the list reports taps through `onTap` and takes no query
 * edits here, so `onSelectionChanged` is not handed on.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import im.core.jsapi.OrgMemberChoice
import im.core.model.User
import im.core.presentation.OrgSelection

/**
 * 重组时用相同参数再次调用 FriendList。
 */
internal class OrgMemberFriendListLambda(
    private val list: List<User>,
    private val friendMap: Map<Long, FriendInfo>,
    private val selfTenant: Long,
    private val options: OrgMemberChoice.Options,
    private val selection: OrgSelection,
    private val selfId: Long,
    private val query: String,
    private val onTap: (User) -> Unit,
    private val onSelectionChanged: (OrgSelection) -> Unit,
)  {
    @Composable operator fun invoke() {
        // Nothing is filtered or sorted here, so `list`, `query` and `friendMap` reach
        // `FriendList` exactly as constructed.
        FriendList(
            list = list,
            friendMap = friendMap,
            selfTenant = selfTenant,
            options = options,
            selection = selection,
            selfId = selfId,
            query = query,
            onTap = onTap,
            onQuery = {},
        )
    }
}
