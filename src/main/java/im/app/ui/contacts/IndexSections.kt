package im.app.ui.contacts

import im.core.model.Friend
import im.core.model.User
import androidx.compose.runtime.State
import im.core.presentation.FriendIndex

/** 好友 → 字母分组与外部联系人。 */
private fun indexSections(
    friends: State<Map<Long, Friend>>,
    users: State<Map<Long, User>>,
    selfTenant: State<Long>,
    selfPersonal: State<Boolean>,
): Pair<List<FriendIndex.Section>, List<FriendIndex.Entry>> =
    FriendIndex.sections(friends.value.values, users.value, selfTenant.value, selfPersonal.value) to
        FriendIndex.externals(friends.value.values, users.value, selfTenant.value, selfPersonal.value)
