/*
 * Builds the contact index from the current friends, users and own tenant and user ids on the
 * default dispatcher, then assigns it as the produced state's value.
 */
package im.app.ui.contacts

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import im.core.model.Friend
import im.core.model.User
import im.core.presentation.FriendIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Pair<List<FriendIndex.Section>, List<FriendIndex.Entry>>?>.loadContactIndex(
    friends: State<List<Friend>>,
    users: State<Map<Long, User>?>,
    selfTenant: State<Long?>,
    selfPersonal: State<Boolean?>,
) {
    // The states are read on the background dispatcher, when the index is built
    value = withContext(Dispatchers.Default) {
        // Each state is read once here, so later changes need another call to be reflected.
        FriendIndex.sections(friends.value, users.value.orEmpty(), selfTenant.value ?: 0L, selfPersonal.value == true) to
            FriendIndex.externals(friends.value, users.value.orEmpty(), selfTenant.value ?: 0L, selfPersonal.value == true)
    }
}
