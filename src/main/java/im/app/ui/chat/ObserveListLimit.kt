/*
 * Feeds the at-latest flag to the trim; collectLatest cancels a pending three-second wait whenever
 * the flag flips.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

suspend fun observeListLimit(
    listState: LazyListState,
    model: ChatViewModel,
) {
    snapshotFlow { listState.firstVisibleItemIndex == 0 }.collectLatest { atLatest ->
        trimLimitAfterDelay(model, atLatest)
    }
}
