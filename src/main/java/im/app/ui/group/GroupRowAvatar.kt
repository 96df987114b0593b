/*
 * Draws a group's avatar at the standard person-avatar size, with no modifier.
 */
package im.app.ui.group

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import im.app.ui.components.GroupAvatar
import im.app.ui.components.PERSON_AVATAR
import im.core.model.GroupInfo

@Composable
private fun GroupRowAvatar(group: GroupInfo) {
    GroupAvatar(group, PERSON_AVATAR, modifier = Modifier)
}
