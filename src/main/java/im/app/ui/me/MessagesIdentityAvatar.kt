/*
 * The signed-in identity's avatar at the top of the messages tab; a dot marks unread messages in
 * the account's other identities, and a tap opens the "me" drawer.
 */
package im.app.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.AppGraph
import im.app.ui.components.Avatar
import im.app.ui.components.DotBadge

/** 消息页顶栏左侧的当前身份头像；其他身份有未读时带红点，点一下打开侧栏。 */
@Composable
fun MessagesIdentityAvatar(graph: AppGraph, session: AccountSession, onClick: () -> Unit) {
    val users by session.users.collectAsState()
    val identities by graph.identityList.collectAsState()
    val me = users[session.userId]
    val othersUnread = identities?.items.orEmpty().any { it.user.userId != session.userId && it.unread > 0 }
    Box(Modifier.padding(start = 12.dp).clickable(onClick = onClick)) {
        Avatar(me?.name ?: "我", session.userId, 32.dp)
        if (othersUnread) DotBadge(Modifier.align(Alignment.TopEnd), border = true)
    }
}
