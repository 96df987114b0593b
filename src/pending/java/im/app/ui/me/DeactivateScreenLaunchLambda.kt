/*
 * Wraps one of two suspend actions as a no-argument callback. Based on markExpired, it picks a
 * block from the graph and hands it to deactivateScreenLaunchBusy, along with the shared Compose
 * states and scope.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import im.app.AppGraph
import im.app.appRepositoryRefreshBlock
import im.core.sync.deactivateScreenLaunchBusy
import im.core.sync.expiredFilesMarkBlock
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the Compose states by reference, so every invocation reads and writes the same screen
 * state.
 */
class DeactivateScreenLaunchLambda(
    private val graph: AppGraph,
    private val intState: ParcelableSnapshotMutableIntState,
    private val longState: ParcelableSnapshotMutableLongState,
    private val scope: CoroutineScope,
    private val error: MutableState<Any?>,
    private val busy: MutableState<Any?>,
    private val personalName: String,
    private val markExpired: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Both actions run through the same busy/error handling.
        if (markExpired) {
            // The mark block gets the same int and long states that are also passed beside it to
            // the busy runner.
            val block = graph.expiredFilesMarkBlock(intState, longState)
            deactivateScreenLaunchBusy(scope, error, busy, personalName, longState, intState, block)
        } else {
            val block = graph.appRepositoryRefreshBlock()
            deactivateScreenLaunchBusy(scope, error, busy, personalName, longState, intState, block)
        }
    }
}
