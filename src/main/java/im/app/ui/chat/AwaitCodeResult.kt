/*
 * Turns one map slot into a snapshot flow and suspends until that slot holds something other than
 * Pending.
 */
package im.app.ui.chat

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.flow.first

/**
 * Suspends until a decode has published a result under [imageKey].
 *
 * [ScanImageCodeAction] wraps this in a 500ms timeout: detection is best effort,
 * the sheet must open anyway.
 */
class AwaitCodeResult(
    private val codes: SnapshotStateMap<String, CodeScan>,
    private val imageKey: String,
) {
    suspend fun run() {
        // snapshotFlow emits the current value first and then each distinct change, so a result
        // published earlier ends the wait at once.
        val state = snapshotFlow { codes[imageKey] }
        val accept = PendingCodeFilter()
        state.first(predicate = accept::accept)
    }
}
