/*
 * Renders a single list row: a drive node row wired to selection, menu and navigation. Selection
 * is a nullable set.
 * Null means normal mode, where taps open a folder or a preview and the more button opens the
 * menu. A set means selection mode, where taps toggle membership.
 */
package im.app.ui.drive

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.core.presentation.DriveUi
import im.core.protocol.DriveNode

@Composable
internal fun LazyItemScope.DriveNodeItem(
    items: List<DriveNode>,
    index: Int,
    names: (Long) -> String,
    now: Long,
    selected: Set<Long>?,
    selectedState: MutableState<Set<Long>?>,
    nav: DriveNav,
    openPreview: (DriveNode) -> Unit,
    menu: DriveItemMenu,
) {
    val n = items[index]
    val folder = n.isFolder
    DriveNodeRow(
        node = n,
        meta = DriveUi.rowMeta(folder, n.size, n.updatedAt, names(n.updatedBy), now, ""),
        selected = selected?.contains(n.nodeId),
        onMore = if (selected == null) remember(n) { { menu.target = n } } else null,
        onLongClick = remember(selected, n) {
            {
                // Long press starts selection mode from null with an empty set, then toggles this
                // node, so null becomes a set holding only this id.
                val current = selected ?: emptySet()
                selectedState.value = if (n.nodeId in current) current - n.nodeId else current + n.nodeId
            }
        },
        onClick = remember(selected, n, nav, openPreview) {
            {
                // In selection mode a tap toggles membership instead of opening the node.
                if (selected != null) {
                    selectedState.value = if (n.nodeId in selected) selected - n.nodeId else selected + n.nodeId
                } else if (n.isFolder) {
                    nav.openFolder(n)
                } else {
                    openPreview(n)
                }
            }
        },
    )
}
