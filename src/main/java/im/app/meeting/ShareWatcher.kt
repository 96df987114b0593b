/*
 * my is the manager epoch captured when a share began, so any later share that changes the epoch
 * turns this watcher into a no-op after its delay.
 */
package im.app.meeting

import im.core.presentation.MeetingScreenShare
import kotlinx.coroutines.delay

class ShareWatcher(private val my: Int, private val timeoutMs: Long, private val manager: MeetingManager) {
    // Fails the share if it hasn't reached SHARING within the timeout and no newer share started.
    suspend operator fun invoke() {
        delay(timeoutMs); if (my != manager.epoch) return
        if (manager._state.value?.shareStage != MeetingScreenShare.Stage.SHARING) manager.failShare()
    }
}
