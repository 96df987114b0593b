/*
 * Suspends for the given milliseconds, then runs the action once; cancellation during the delay
 * skips the action.
 */
package im.app.call

import kotlinx.coroutines.delay

internal suspend fun runAfter(ms: Long, action: () -> Unit) {
    delay(ms)
    action()
}
