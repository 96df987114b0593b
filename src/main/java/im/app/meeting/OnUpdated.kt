/*
 * Turns bursts of server update notices into one delayed refresh.
 */
package im.app.meeting

import im.core.protocol.MeetingUpdatedPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The meeting changed on the server. Coalesce a burst of updates into one delayed refresh.
 */
fun CoroutineScope.onUpdated(manager: MeetingManager, p: MeetingUpdatedPayload) {
    val cur = manager._state.value ?: return
    if (cur.meetingId != p.meetingId || cur.phase == MeetingManager.Phase.LOST) return
    // While a refetch is active, later updates are absorbed, so a burst yields one refresh 300 ms
    // after the first.
    if (manager.refetch?.isActive == true) return
    // The epoch is captured at launch, not after the delay.
    val my = manager.epoch
    manager.refetch = launch {
        delay(300L)
        manager.refresh(my)
    }
}
