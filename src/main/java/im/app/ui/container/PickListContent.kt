/*
 * Fills a lazy list with pick rows. When the list is empty it first adds one placeholder item,
 * keyed "empty", that shows the two labels. It then registers one row per item, keyed by the
 * item's own key and drawn by PickListItemContent.
 */
package im.app.ui.container

import androidx.compose.foundation.lazy.LazyListScope

class PickListContent(
    private val list: List<PickItem>,
    private val label1: String,
    private val label2: String,
    private val checked: (PickItem) -> Boolean,
    private val full: Boolean,
    private val onToggle: (PickItem) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(content: LazyListScope) {
        if (list.isEmpty()) {
            content.item(key = "empty") { PickListEmpty(label1, label2) }
        }
        val size = list.size
        val itemContent = PickListItemContent(
            items = list,
            checked = checked,
            full = full,
            onToggle = onToggle,
        )
        // This still runs when the list is empty, with a count of zero, so only the placeholder
        // shows. The content type is always null.
        content.items(
            count = size,
            key = PickListItemKey(
                key = { item: PickItem -> item.key },
                items = list,
                classId = 0,
            ),
            contentType = { index -> list[index].let { null } },
            itemContent = { index -> itemContent.run { Item(index) } },
        )
    }
}
