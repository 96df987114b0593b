/*
 * Coroutine effect body that calls onClose when the captured meeting is null; the scope argument
 * is unused.
 */
package im.app.meeting

import kotlinx.coroutines.CoroutineScope

/** Closes the screen once there is no current meeting. */
private class MeetingCloseEffect(
    private val current: MeetingManager.Ui?,
    private val onClose: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (current == null) onClose()
    }
}
