/*
 * Decides whether to jump to the newest timeline item or count it as unseen, keeping its key for
 * the next comparison.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import im.core.presentation.TimelineItem

suspend fun updateNewestTracking(
    newest: TimelineItem?,
    listState: LazyListState,
    stickToBottom: MutableState<Boolean>,
    lastNewestKey: MutableState<String?>,
    newBelow: MutableState<Int>,
) {
    val newestBubble = newest as? TimelineItem.Bubble
    val newestMine = newestBubble?.mine == true
    // Own bubbles always force a scroll and turn sticking back on.
    if (newest != null && (stickToBottom.value || newestMine)) {
        listState.scrollToItem(0)
        stickToBottom.value = true
        lastNewestKey.value = newest.key
        return
    }
    // A different newest bubble arrived while the user is scrolled away: count it as unseen.
    if (newestBubble != null && lastNewestKey.value != null && lastNewestKey.value != newestBubble.key) {
        newBelow.value += 1
    }
    // A null newest clears the key, so the next arrival is not counted.
    lastNewestKey.value = newest?.key
}
