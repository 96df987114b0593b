/*
 * Waits three seconds at the latest messages, then trims the window limit.
 */
package im.app.ui.chat

import kotlinx.coroutines.delay

// Shrinks the loaded message window back to 50 once the list has stayed at the latest messages for a while.
suspend fun trimLimitAfterDelay(
    model: ChatViewModel,
    atLatest: Boolean,
) {
    if (!atLatest) {
        return
    }
    delay(3000)
    // A locate in progress keeps the larger window in place.
    if (model.limit.value > 50 && !model.locating.value) {
        model.limit.value = 50
    }
}
