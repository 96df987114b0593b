/*
 * Loads local results, then the next page, and does nothing when given null.
 */
package im.app.ui.chat

internal suspend fun loadHistoryResults(results: HistoryResults?) {
    if (results == null) return
    results.loadLocal()
    results.loadMore()
}
