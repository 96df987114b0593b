/*
 * Builds the folder's lazy list as a callable object: one keyed row per loaded node, then a status
 * row while a cursor remains, then a trailing spacer. It carries everything the rows need, so it
 * can be handed over wherever a LazyListScope builder function is expected.
 */
package im.app.ui.drive

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.presentation.DriveUi
import im.core.protocol.DriveNode

internal class DriveFolderContent(
    private val state: FolderState,
    private val names: (Long) -> String,
    private val now: Long,
    private val selected: Set<Long>?,
    private val nav: DriveNav,
    private val openPreview: (DriveNode) -> Unit,
    private val menu: DriveItemMenu,
    private val selectedState: MutableState<Set<Long>?>,
    private val account: AccountSession,
    private val nodeId: Long,
    private val onBack: () -> Unit,
    private val sort: MutableState<DriveSort>,
    private val refreshing: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(builder: LazyListScope) {
        val items = state.items
        builder.items(
            items.size,
            key = { index -> items[index].nodeId },
        ) { index ->
            DriveNodeItem(items, index, names, now, selected, selectedState, nav, openPreview, menu)
        }
        // The status row, which gets the load arguments, appears only while the cursor string is
        // non-empty.
        if (state.cursor.isNotEmpty()) {
            builder.item { WorkStatusItem(state, account, nodeId, onBack, sort, refreshing) }
        }
        builder.item { DriveEmptyItem() }
    }
}
