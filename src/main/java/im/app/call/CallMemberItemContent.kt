/*
 * Draws one picker row for the uid at an index, with name and avatar from the resolver and check
 * state from the in-call set or the shared selection.
 */
package im.app.call

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.app.ui.components.Avatar
import im.app.ui.components.PersonRow
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.NameResolver

internal class CallMemberItemContent(
    private val items: List<Long>,
    private val inCall: Set<Long>,
    private val names: NameResolver,
    private val colors: ImColors,
    private val maxCount: Int,
    private val selected: MutableState<List<Long>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) = run {
        val uid = items[index]
        val already = uid in inCall
        // Members already in the call show as checked, with enabled false, no divider and a
        // trailing label; the fillMute background marks only members picked in this sheet.
        val checked = already || uid in selected.value
        PersonRow(
        name = names.name(uid),
        avatar = { Avatar(name = names.name(uid), userId = uid, size = 40.dp) },
        modifier = Modifier.background(if (checked && !already) colors.fillMute else colors.surface),
        trailing = if (already) { { Text("已在通话中", color = colors.text4, style = ImType.caption) } } else null,
        showDivider = !already,
        radio = checked,
        enabled = !already,
        checkboxCircle = false,
        onClick = remember(uid, maxCount) { CallMemberPickerToggle(maxCount, uid, selected) },
    )
    }
}
