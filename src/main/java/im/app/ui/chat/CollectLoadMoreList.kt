/*
 * Watches a lazy list's layout and asks HistoryResults for the next page as the user scrolls near
 * the end. It skips the request if loading has not started, is done, has failed or is offline.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectLoadMoreList(list: LazyListState, results: HistoryResults) {
    snapshotFlow {
        // An empty list yields 0 to 0, and 0 >= -5 passes the check.
        val info = list.layoutInfo
        (info.visibleItemsInfo.lastOrNull()?.index ?: 0) to info.totalItemsCount
    }
        .distinctUntilChanged()
        .collect { (last, total) ->
            // Fetch the next page once the last visible item is within 5 of the end.
            if (last >= total - 5) {
                if (results.started && !results.done && results.failed == null && !results.offline) {
                    results.loadMore()
                }
            }
        }
}
