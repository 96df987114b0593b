/*
 * Turns a LazyListState and its items into a Boolean function that re-reads the layout on every
 * call.
 */
package im.app.ui.conversations

import androidx.compose.foundation.lazy.LazyListState

import im.core.presentation.TimelineItem

/** kind 0:最后一个可见项是否已到列表末尾;其他:最大可见下标是否落在末尾 16 项以内。 */
private class AppNotifyScrollCheck(
    private val state: LazyListState,
    private val list: List<TimelineItem>,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        0 -> {
            val last = state.layoutInfo.visibleItemsInfo.lastOrNull()
            // An empty layout counts as at the end.
            last == null || last.index >= list.size - 1
        }

        else -> {
            val lastVisible = state.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
            // With 100 items, a visible index of 84 or more passes, and no visible item always
            // fails.
            lastVisible >= 0 && lastVisible >= list.size - 16
        }
    }
}
