/*
 * Reacts to engine connection changes by recording the reconnecting flag and, while reconnecting,
 * arming one 30-second timer in the manager's scope. If the timer fires, it bumps the epoch,
 * cancels background jobs, shuts down the engine and notification, and leaves remotely. It then
 * keeps a LOST state when the meeting screen is visible, or otherwise clears the state and shows a
 * toast.
 */
package im.app.meeting

import com.google.common.base.Ascii

import im.app.ui.components.Toasts
import im.core.presentation.MeetingScreenShare.Stage

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 引擎连接状态回调：断线超过 30 秒后离开会议。 */
internal class MeetingEngineListener(private val manager: MeetingManager) {

    internal fun onConnection(reconnecting: Boolean) {
        val st = manager._state.value ?: return
        // Once LOST, later connection events are ignored, so the timer is never armed again.
        if (st.phase == MeetingManager.Phase.LOST) return
        manager._state.value = st.copy(reconnecting = reconnecting)
        // Cancelling first keeps at most one timer alive, so a false event disarms it and a
        // repeated true restarts the 30 seconds.
        manager.lostTimer?.cancel()
        if (reconnecting) {
            manager.lostTimer = manager.scope.launch {
                delay(30_000)
                val cur = manager._state.value ?: return@launch
                // Operations that captured the old epoch now skip their state updates.
                manager.epoch++
                manager.heartbeat?.cancel()
                manager.refetch?.cancel()
                manager.endShareLocally()
                manager.engine.exit()
                Ascii.stop(manager.context)
                manager.servicePending = false
                manager.cancelNotification()
                manager.leaveRemote(cur.meetingId)
                manager._minimized.value = false
                if (MeetingActivity.visible) {
                    // 有界面：保留一个明确的非活动状态。
                    manager._state.value = cur.copy(
                        phase = MeetingManager.Phase.LOST,
                        active = emptySet(), cameraStreams = emptySet(),
                        videoHidden = emptySet(), screens = emptySet(),
                        reconnecting = false, screenShareStage = Stage.IDLE,
                    )
                } else {
                    manager._state.value = null
                    Toasts.show("网络连接已断开，你已离开会议")
                }
            }
        }
    }
}
