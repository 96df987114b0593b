/*
 * Answers one query on a LazyListState per kind: centred or visible item indexes, whether the list
 * rests near its top, or how near the last visible item is to the end.
 */
package im.app.ui.media

import androidx.compose.foundation.lazy.LazyListState

internal class LazyListQuery(
	private val state: LazyListState,
	private val kind: Int,
) : () -> Any? {

	override fun invoke(): Any? = when (kind) {
		// 视口纵向中心所落入的项；没有时取第一个可见项。
		0 -> {
			val centerOfScreen = (state.layoutInfo.viewportStartOffset + state.layoutInfo.viewportEndOffset) / 2
			(state.layoutInfo.visibleItemsInfo.firstOrNull {
				// An item at offset 400 with size 300 spans 400 to 699, so it holds a centre of
				// 500.
				it.offset <= centerOfScreen && it.offset + it.size > centerOfScreen
			}?.index ?: state.firstVisibleItemIndex)
		}
		1 -> (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to state.layoutInfo.totalItemsCount
		2 -> state.layoutInfo.visibleItemsInfo.map { it.index }
		3 -> (state.isScrollInProgress to (state.firstVisibleItemIndex == 0 && state.firstVisibleItemScrollOffset < 24))
		4 -> (!state.isScrollInProgress && state.firstVisibleItemIndex == 0 && state.firstVisibleItemScrollOffset < 24)
		5 -> state.firstVisibleItemIndex == 0
		// With 10 items, this is true once index 8 is visible; an empty layout counts as index 0.
		6 -> (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= state.layoutInfo.totalItemsCount - 2
		else -> (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index to state.layoutInfo.totalItemsCount)
	}
}
