/*
 * Waits for the first pointer down and consumes it.
 */
package im.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.consumeFirstDown() {
    awaitFirstDown().consume()
}
