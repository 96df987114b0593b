/*
 * Starts a coroutine that flings the lazy list from the given velocity with a decaying scroll,
 * inside a scroll that another scroll of equal or higher priority can cancel.
 */
package im.app.ui.media

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the list fling inside a [MutatePriority.Default] scroll. */
internal fun CoroutineScope.launchFling(list: LazyListState, velocity: Float) {
    launch {
        list.scroll(MutatePriority.Default) { flingDecay(velocity) }
    }
}

