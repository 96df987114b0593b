/*
 * Requests the next page of results without checking their state first.
 */
package im.app.ui.chat

internal suspend fun resultsFooterLoadMoreFirst(results: HistoryResults) {
    results.loadMore()
}
