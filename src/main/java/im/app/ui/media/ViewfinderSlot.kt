/*
 * Small stateless composables for the viewfinder controls: a friend avatar, a collapse button and
 * a turned arrow icon. Each one reads only its parameters; the recording flag hides the collapse
 * button.
 */
package im.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

import com.jk.im.R

import im.app.ui.components.Avatar
import im.app.ui.components.ImIcon
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.theme.ImColors
import im.core.presentation.FriendIndex

// 好友头像：优先用用户名，没有则用条目标题
@Composable
internal fun ViewfinderSlot(friend: FriendIndex.Entry, recording: Boolean) {
    val title = friend.user?.name ?: friend.title
    Avatar(name = title, userId = friend.friend.userId, size = PERSON_AVATAR, isBot = friend.user?.isBot ?: false)
}

// 收起按钮：录像中不显示
@Composable
internal fun CollapseButton(recording: Boolean, onCancel: () -> Unit) {
    if (!recording) {
        BarIconButton(
            R.drawable.ic_expand_more,
            "收起",
            size = 32.dp,
            onClick = onCancel
        )
    }
}

// 旋转 90° 的箭头，选中时用 onInk，否则用 text4
@Composable
internal fun RotatedArrowIcon(colors: ImColors, active: Boolean) {
    // The same drawable is reused here, turned 90 degrees.
    ImIcon(R.drawable.ic_arrow_back, if (active) colors.onInk else colors.text4, 18.dp, Modifier.rotate(90f))
}
