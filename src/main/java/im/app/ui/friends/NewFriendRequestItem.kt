/*
 * Renders one friend-request row for a lazy list. It resolves the other party from the loaded
 * users map and chooses the intro text by request direction. The action buttons share busy,
 * rejecting and message state with every other row.
 */
package im.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import im.app.AccountSession
import im.app.ui.theme.ImColors
import im.core.model.FriendRequest
import im.core.model.User
import kotlinx.coroutines.CoroutineScope

/** 加好友请求列表行：收到的请求显示发起方，发出的请求显示接收方。 */
private class NewFriendRequestItem(
    private val items: List<*>,
    private val account: AccountSession,
    private val openProfile: (Long) -> Unit,
    private val users: State<Map<Long, User>>,
    private val colors: ImColors,
    private val scope: CoroutineScope,
    private val openChat: (Long) -> Unit,
    private val busy: MutableState<Boolean>,
    private val rejecting: MutableState<FriendRequest?>,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val r = items[index] as FriendRequest
        // If fromUserId is 7, toUserId is 9 and the account is 9, the request is incoming and
        // otherId becomes 7.
        val incoming = r.toUserId == account.userId
        val otherId = if (incoming) r.fromUserId else r.toUserId
        // The user may not be loaded yet, and then the name falls back to the id-based
        // placeholder.
        val other = users.value[otherId]
        // A blank message is replaced by a default text that depends on the direction.
        val intro = if (r.message.isBlank()) {
            if (incoming) "请求加你为好友" else "你向对方发出了好友申请"
        } else {
            r.message
        }
        val name = other?.name ?: "用户$otherId"
        val onClick = remember(openProfile, otherId) { { openProfile(otherId) } }
        PersonRow(other, otherId, name, intro, onClick) {
            FriendRequestActions(account, r, colors, scope, { openChat(it.fromUserId) }, busy, rejecting, message)
        }
    }
}
