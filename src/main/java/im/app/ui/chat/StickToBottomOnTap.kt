/*
 * On every touch of the list, turns the shared stick-to-bottom flag back on and jumps to item 0.
 * The scroll runs in the given coroutine scope, so the gesture loop never waits for it.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Suspending pointer-input handler: for every gesture, as soon as a pointer goes
 * down (seen in the initial pass, consumed or not), turns sticking to the bottom
 * back on and scrolls the list to item 0.
 */
internal class StickToBottomOnTap(
    private val scope: CoroutineScope,
    private val stickToBottom: MutableState<Boolean>,
    private val listState: LazyListState,
) {
    suspend operator fun invoke(pointerInputScope: PointerInputScope) {
        pointerInputScope.awaitEachGesture {
            // The Initial pass and requireUnconsumed = false let this see the down before child
            // handlers do, even if a child consumes it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            stickToBottom.value = true
            // Jumps without animation, so item 0 shows at once.
            scope.launch { listState.scrollToItem(0) }
        }
    }
}
