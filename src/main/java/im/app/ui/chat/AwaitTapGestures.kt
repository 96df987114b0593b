/*
 * Watches every gesture on the Initial pass, before children see it, and bumps the collapse
 * counter on short taps.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Collapses the input on a short tap that stays within the touch slop.
suspend fun PointerInputScope.awaitTapGestures(model: ChatViewModel) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Holding past the long-press timeout, or a cancelled gesture, ends this gesture without
        // action.
        val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            waitForUpOrCancellation(pass = PointerEventPass.Initial)
        } ?: return@awaitEachGesture
        val wasTap = (up.position - down.position).getDistance() < viewConfiguration.touchSlop
        if (wasTap) {
            if (model.inputExpanded.value) {
                // Consuming only while expanded lets the tap close the input without reaching the
                // child under it.
                up.consume()
            }
            model.collapseInput.value++
        }
    }
}
