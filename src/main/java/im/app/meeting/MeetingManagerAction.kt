/*
 * Runs one MeetingManager action, chosen by an integer classId, when this object is called as a
 * function. Case 0 builds a new TXCloudVideoView on the manager's context and returns it. Every
 * other case acts on the manager and returns Unit. Each toggle case reads the current UI state,
 * applies the device change through the engine's cloud, then writes back a copy of the state with
 * the flag flipped. A null state makes a toggle do nothing.
 */
package im.app.meeting

import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView

import im.app.ui.components.Toasts

/** Actions of [MeetingManager], selected by [classId]. */
class MeetingManagerAction(
    private val manager: MeetingManager,
    private val classId: Int,
) : () -> Any {
    override fun invoke(): Any {
        // Any classId outside 0 to 11, including negatives, falls to unmuteAll; 1 and 7 both call
        // stopShare.
        when (classId) {
            0 -> return TXCloudVideoView(manager.context)
            1 -> manager.stopShare()
            2 -> manager.setSpeakerView(false)
            3 -> manager.setSpeakerView(true)
            4 -> manager.end()
            5 -> manager.leave()
            6 -> manager.pin(null)
            7 -> manager.stopShare()
            8 -> manager._state.value?.let { ui ->
                 val front = !ui.frontCamera
                 manager.engine.cloud?.deviceManager?.switchCamera(front)
                 manager._state.value = ui.copy(frontCamera = front)
            }
            9 -> manager._state.value?.let { ui ->
                 val speaker = !ui.speaker
                 manager.engine.cloud?.deviceManager?.setAudioRoute(if (speaker) TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone else TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece)
                 manager._state.value = ui.copy(speaker = speaker)
            }
            10 -> manager._state.value?.let { ui ->
                 val me = manager.selfId
                 // A muted user who is not the host may unmute only when the meeting settings
                 // allow self-unmute; otherwise a toast is shown and the early return leaves audio
                 // and state unchanged.
                 if (ui.muted && ui.meeting.hostId != me && !ui.meeting.settings.allowUnmuteSelf) {
                     Toasts.show("主持人已设置不允许自行解除静音")
                     return Unit
                 }
                 val muted = !ui.muted
                 manager.engine.cloud?.muteLocalAudio(muted)
                 // Muting also removes the self id from the speaking collection, so the user is
                 // not still shown as speaking; unmuting leaves that collection as it is.
                 manager._state.value = ui.copy(muted = muted, speaking = if (muted) ui.speaking - me else ui.speaking)
            }
            11 -> manager._state.value?.let { ui ->
                 manager._state.value = ui.copy(joinVideo = true)
            }
            else -> manager.unmuteAll()
        }
        return Unit
    }
}
