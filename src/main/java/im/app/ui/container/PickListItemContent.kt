/*
 * Renders one pick row for an index: it looks up the item, asks checked for its state and routes
 * clicks to onToggle. When full is true, every row is disabled, including rows already checked.
 */
package im.app.ui.container

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PickListItemContent(
    private val items: List<PickItem>,
    private val checked: (PickItem) -> Boolean,
    private val full: Boolean,
    private val onToggle: (PickItem) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) = with(items[index]) {
        val item = this
        PickRow(pick = item,
            checked = checked(item),
            enabled = !full,
            onClick = { onToggle(item) })
    }
}
