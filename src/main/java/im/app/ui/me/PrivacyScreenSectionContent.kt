/*
 * Supplies two composable bodies that share one state and one callback: a ColumnScope menu row and
 * a RowScope title bar button. The blocked field is read as a Set in one overload and as a Boolean
 * in the other. Each instance must therefore be given the state type its overload expects, or the
 * cast throws.
 */
package im.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.jk.im.R
import im.app.ui.components.MenuRow
import im.app.ui.components.TitleBarTextButton

class PrivacyScreenSectionContent(private val classId: Int, private val blocked: MutableState<*>, private val openBlockList: () -> Unit) {
    // Block list entry showing how many users are blocked.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val blockedUsers = blocked.value as Set<*>
        // For an empty set the trailing text is null, so no count appears; three blocked users
        // give "3 人".
        val s: String? = "${blockedUsers.size} 人".takeIf { blockedUsers.isNotEmpty() }
        MenuRow(
            icon = R.drawable.ic_visibility_off,
            title = "黑名单",
            value = s,
            divider = false,
            onClick = openBlockList,
        )
    }

    // Title bar action, dimmed and ignored while the state flag is set.
    @Composable
    operator fun invoke(scope: RowScope) {
        Box(
            modifier = Modifier.alpha(if (blocked.value as Boolean) 0.4f else 1.0f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The flag is read when the tap happens rather than at composition, so a change made
            // after drawing still takes effect.
            TitleBarTextButton("保存") { if (!(blocked.value as Boolean)) openBlockList() }
        }
    }
}
