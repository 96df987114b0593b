/*
 * Renders the new friends tile and turns the pending request count into a badge: 150 shows "99+",
 * 5 shows "5", and 0 or a negative count shows none.
 */
package im.app.ui.contacts

import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.Composable
import com.jk.im.R
import im.app.ui.components.EntryTileColors
import im.core.presentation.Badge

internal class NewFriendsEntryContent(
    private val pendingFriends: Int,
    private val openNewFriends: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        val count = pendingFriends.toLong()
        // 超过 99 显示 "99+"，为 0 时不显示角标。
        val badge: Badge = when {
            count > 99L -> Badge.Count("99+")
            count > 0L -> Badge.Count(count.toString())
            else -> Badge.None
        }
        // The icon, colors, title and true flag are fixed; only the badge and the click action
        // change.
        EntryRow(
            R.drawable.ic_how_to_reg,
            Color(EntryTileColors.NewFriends.toULong()),
            "新的朋友",
            badge,
            true,
            openNewFriends,
        )
    }
}
