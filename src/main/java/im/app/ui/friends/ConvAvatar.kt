/*
 * A conversation's head avatar: the file helper tile, the group avatar or the peer's avatar.
 */
package im.app.ui.friends

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import im.app.ui.components.Avatar
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.GroupAvatar
import im.app.ui.conversations.ConvHead

@Composable
fun ConvAvatar(head: ConvHead, size: Dp) {
    when {
        head.fileHelper -> FileHelperAvatar(size)
        head.isGroup -> GroupAvatar(head.group, size)
        else -> Avatar(head.name, head.peerId, size)
    }
}
