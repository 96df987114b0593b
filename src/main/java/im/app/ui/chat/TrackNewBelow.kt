/*
 * Resets the unseen-message count whenever the list returns to index 0; snapshotFlow emits only on
 * changes, so scrolling while already away does nothing.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

suspend fun trackNewBelow(
    listState: LazyListState,
    newBelow: MutableState<Int>,
) {
    snapshotFlow { listState.firstVisibleItemIndex > 0 }
        .collect { away ->
            if (!away) {
                newBelow.value = 0
            }
        }
}
