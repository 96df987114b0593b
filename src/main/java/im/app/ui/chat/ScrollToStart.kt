/*
 * Suspends until an animated scroll brings the list's first item into view.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/** Animates the list to its first item. */
internal object ScrollToStart {
    suspend operator fun invoke(state: LazyListState) = state.animateScrollToItem(0)
}
