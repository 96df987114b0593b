/*
 * Does the same as the list watcher for a lazy grid, with a threshold of 8 cells instead of 5.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectLoadMoreGrid(grid: LazyGridState, results: HistoryResults) {
    snapshotFlow {
        // With 50 cells and a last visible index of 42, 42 >= 42 fetches.
        val info = grid.layoutInfo
        (info.visibleItemsInfo.lastOrNull()?.index ?: 0) to info.totalItemsCount
    }
        .distinctUntilChanged()
        .collect { (last, total) ->
            // Fetch the next page once the last visible cell is within 8 of the end.
            if (last >= total - 8) {
                if (results.started && !results.done && results.failed == null && !results.offline) {
                    results.loadMore()
                }
            }
        }
}
