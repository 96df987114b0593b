/*
 * Rebuilds the local database of the captured graph when launched as a coroutine block, as branch
 * 0 of LocalDbHostLambda0 does.
 */
package im.app.ui

import im.app.AppGraph
import kotlinx.coroutines.CoroutineScope

class RebuildLocalDbAction(
    private val graph: AppGraph,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        graph.rebuildLocalDb()
    }
}
