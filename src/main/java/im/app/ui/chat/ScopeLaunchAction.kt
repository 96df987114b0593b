/*
 * Click action that starts one coroutine in the held scope, choosing among four block types by
 * classId and handing each the same results.
 */
package im.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScopeLaunchAction(private val scope: CoroutineScope, private val results: HistoryResults, private val classId: Int) : Function0<Unit> {
    override fun invoke() {
        // invoke returns before the block runs; every kind asks for the next page of results.
        when (classId) {
            0 -> {
                scope.launch { resultsFooterLoadMoreFirst(results) }
            }
            1 -> {
                scope.launch { resultsFooterLoadMoreSecond(results) }
            }
            2 -> {
                scope.launch { results.loadMore() }
            }
            else -> {
                scope.launch { results.loadMore() }
            }
        }
    }
}
