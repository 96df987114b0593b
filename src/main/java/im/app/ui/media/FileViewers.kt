/*
 * Starts a coroutine that scrolls the lazy list once, by the given velocity value, inside a scroll
 * that another scroll of equal or higher priority can cancel.
 */
package im.app.ui.media

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the list fling inside a [MutatePriority.Default] scroll. */
internal fun CoroutineScope.launchFling(list: LazyListState, velocity: Float) {
    launch {
        // The velocity is passed as a pixel distance, so the list jumps by that amount in one
        // step.
        list.scroll(MutatePriority.Default) { scrollBy(velocity) }
    }
}

