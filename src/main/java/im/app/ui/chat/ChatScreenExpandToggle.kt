/*
 * Handles expand and collapse of one bubble's text. It either hands an oversized expansion to the
 * full-text state or adjusts the list scroll and the ViewModel's expanded-id set.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import im.core.model.Message

/**
 * Bubble text expand/collapse callback. An expansion taller than [pagePx] opens the
 * full-text view; otherwise the scroll anchor is kept and the expanded set updated.
 */
internal class ChatScreenExpandToggle(
    private val pagePx: Int,
    private val message: Message,
    private val listState: LazyListState,
    private val vm: ChatViewModel,
    private val fullText: MutableState<Message?>,
    private val stickToBottom: MutableState<Boolean>,
) : (Boolean, Int, Int) -> Unit {
    override fun invoke(expand: Boolean, heightPx: Int, collapsedPx: Int) {
        val m = message
                    // On this path the expanded set is left unchanged, so the bubble stays
                    // collapsed inline.
                    if (expand && heightPx > pagePx) { fullText.value = m } // too tall to expand inline → full-text view
                    else {
                        if (expand) { // expanding: keep the anchor, shifted by the growth
                            val ai = listState.firstVisibleItemIndex
                            // Example: at index 3 with offset 10, growing from 200 to 500 px gives
                            // an offset of 310. A negative growth is clamped to 0.
                            val ao = listState.firstVisibleItemScrollOffset + (heightPx - collapsedPx).coerceAtLeast(0)
                            // The check uses the already-shifted offset, so any growth of 24 px or
                            // more clears pinning even at item 0.
                            val wasPinned = ai == 0 && ao < 24 // at the first item
                            listState.requestScrollToItem(ai, ao)
                            stickToBottom.value = wasPinned
                        }
                        // Collapsing skips the scroll adjustment entirely and only removes the id.
                        // Both cases assign a new set.
                        vm.expandedTexts = if (expand) vm.expandedTexts + m.localId else vm.expandedTexts - m.localId
                    }
    }
}
