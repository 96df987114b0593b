/*
 * Shows a chevron when invites is zero or negative, otherwise an unread badge with the count.
 */
package im.app.ui.me

import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable

import com.jk.im.R

import im.app.ui.components.ImIcon
import im.app.ui.components.UnreadBadge
import im.app.ui.theme.ImColors
import im.core.presentation.Badge

@Composable
fun InvitesBadgeContent(invites: Int, colors: ImColors) {
    if (invites > 0) {
        val badge = when {
            // For example, 150 invites shows "99+", while 7 shows "7".
            invites > 99 -> Badge.Count("99+")
            invites > 0 -> Badge.Count(invites.toString())
            else -> Badge.None
        }
        UnreadBadge(badge)
    } else {
        ImIcon(R.drawable.ic_chevron_right, colors.text5, 18.dp)
    }
}
