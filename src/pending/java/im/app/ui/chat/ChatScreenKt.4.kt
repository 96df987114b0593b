/*
 * Chat screen UI pieces: a bar that blocks messaging until the peer is a friend, a tappable notice
 * strip, and an icon-over-label action cell. NotFriendBar reads friendBusy from ChatViewModel and
 * disables its buttons while it is true. Accepting a request goes through model.acceptFriend,
 * while sending one is left to the caller's onPeerClick. The other two composables are stateless
 * and take all colors and text styles from LocalImColors and ImType.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.ui.components.Divider
import im.app.ui.components.ImIcon
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AddFriendAction

// Bar shown while the peer is not a friend; the button depends on the friend request state.
@Composable
fun NotFriendBar(model: ChatViewModel, action: AddFriendAction, onPeerClick: () -> Unit) {
    val colors = LocalImColors.current
    // Collected with lifecycle awareness, so the flow is only read while the screen is at least
    // started; while busy is true both buttons are disabled, which blocks repeat taps during a
    // pending friend operation.
    val busy by model.friendBusy.collectAsStateWithLifecycle()
    Divider()
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).background(colors.surface, RectangleShape).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("加为好友后才能发消息", color = colors.text3, style = ImType.caption, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // Accept is matched with is because it carries data that acceptFriend receives; Request
        // and Sent are matched by equality, and Sent shows only a label with no button.
        when (action) {
            AddFriendAction.Request -> TopBarButton("加为好友", onPeerClick, enabled = !busy)
            is AddFriendAction.Accept -> TopBarButton("通过验证", { model.acceptFriend(action) }, enabled = !busy)
            AddFriendAction.Sent -> Text("已发送申请", color = colors.text4, style = ImType.caption)
        }
    }
}

@Composable
fun NoticeBarRow(text: String, onClick: () -> Unit) {
    val c = LocalImColors.current
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).background(c.surfaceSoft, RectangleShape).clickable(onClick = onClick).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(R.drawable.ic_campaign, c.text3, 16.dp)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text the width left over, so the chevron stays at the right edge
        // and long text is cut to one ellipsized line.
        Text(text, color = c.text2, style = ImType.caption, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp)); ImIcon(R.drawable.ic_chevron_right, c.text5, 18.dp)
    }; Divider()
}

@Composable
fun SelectAction(label: String, iconRes: Int, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = LocalImColors.current
    val tint = if (enabled) colors.text2 else colors.text5
    Column(
        modifier = modifier.fillMaxHeight().clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) { ImIcon(iconRes, tint, size = 22.dp); Text(label, color = tint, style = ImType.meta, modifier = Modifier.padding(top = 2.dp)) }
}
