/*
 * Requests the next page directly, with no checks on started, done or failed.
 */
package im.app.ui.chat

internal suspend fun resultsFooterLoadMoreSecond(results: HistoryResults) {
    results.loadMore()
}
