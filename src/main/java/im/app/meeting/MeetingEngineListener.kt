/*
 * Turns TRTC callbacks into updates of the MeetingManager reached through engine.events: room
 * entry and exit drive the meeting phase, remote availability callbacks patch per-user flags, and
 * screen-capture callbacks advance the share stage. Volume reports pick the speaking set and the
 * active speaker. Every handler except onError, the two connection callbacks and the remote-user
 * ones returns early when the manager has no state, and writes it with copy() on the current
 * value.
 *
 * MeetingEngineEvents reacts to engine connection changes by recording the reconnecting flag and,
 * while reconnecting, arming one 30-second timer in the manager's scope. If the timer fires, it
 * bumps the epoch, cancels background jobs, shuts down the engine and notification, and leaves
 * remotely. It then keeps a LOST state when the meeting screen is visible, or otherwise clears the
 * state and shows a toast.
 */
package im.app.meeting

import android.os.Bundle
import kotlinx.coroutines.delay
import im.core.presentation.MeetingScreenShare.Stage
import im.app.call.CallService
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.presentation.ActiveSpeaker
import im.core.presentation.MeetingScreenShare
import kotlinx.coroutines.launch

private const val TAG = "MeetingEngine"

/** TRTC 回调：更新会议状态与远端用户信息。 */
class MeetingEngineListener(private val engine: MeetingEngine) : TRTCCloudListener() {
    override fun onError(errCode: Int, msg: String?, extInfo: Bundle?) {
        ImLog.sink.log('W', TAG, "trtc error $errCode $msg", null)
    }

    override fun onEnterRoom(result: Long) {
        val manager = engine.events.manager
        val value = manager._state.value ?: return
        // A non-positive result is treated as a failed entry, and the meeting is left.
        if (result <= 0) {
            Toasts.show("进入会议失败，请重试")
            manager.leave()
            return
        }
        // Only CONNECTING moves to IN, but video is reapplied on every successful entry.
        if (value.phase == MeetingManager.Phase.CONNECTING) {
            manager._state.value = value.copy(phase = MeetingManager.Phase.IN)
        }
        manager.applyVideo()
    }

    override fun onExitRoom(reason: Int) {
        if (reason == 0) return // 主动退出，无需处理
        val manager = engine.events.manager
        manager._state.value ?: return
        // The engine is torn down at once. Leaving is deferred to the scope and skipped if epoch
        // changed in the meantime.
        manager.engine.exit()
        val epoch = manager.epoch
        manager.scope.launch {
            // 期间已开始新的会议时不再处理
            if (manager.epoch != epoch) return@launch
            manager.leave()
        }
    }

    override fun onRemoteUserLeaveRoom(userId: String, reason: Int) {
        // A view is stopped only when this user was tracked in that map.
        if (engine.mains.remove(userId) != null) {
            engine.cloud?.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
        }
        if (engine.subs.remove(userId) != null) {
            engine.cloud?.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB)
        }
        val manager = engine.events.manager
        manager.updateRemote(userId) { ui, uid -> ui.copy(videoOn = ui.videoOn - uid, subOn = ui.subOn - uid, audioOn = ui.audioOn - uid) }
    }

    override fun onUserVideoAvailable(userId: String, available: Boolean) {
        engine.events.manager.run { updateRemote(userId, videoFlag(available)) }
    }

    override fun onUserSubStreamAvailable(userId: String, available: Boolean) {
        engine.events.manager.run { updateRemote(userId, subFlag(available)) }
    }

    override fun onUserAudioAvailable(userId: String, available: Boolean) {
        engine.events.manager.run { updateRemote(userId, audioFlag(available)) }
    }

    override fun onConnectionLost() = engine.events.onConnection(true)

    override fun onConnectionRecovery() = engine.events.onConnection(false)

    override fun onScreenCaptureStopped(reason: Int) {
        val manager = engine.events.manager
        val value = manager._state.value ?: return
        val stage = value.shareStage
        if (stage == MeetingScreenShare.Stage.STARTING || stage == MeetingScreenShare.Stage.SHARING) {
            ImLog.sink.log('W', "MeetingManager", "screen capture stopped ($reason)", null)
            manager.stopShare()
        }
    }

    override fun onScreenCaptureStarted() {
        val manager = engine.events.manager
        val value = manager._state.value ?: return
        if (value.shareStage == MeetingScreenShare.Stage.STARTING) {
            manager.shareTimer?.cancel()
            manager._state.value = value.copy(shareStage = MeetingScreenShare.Stage.SHARING)
        }
    }

    override fun onUserVoiceVolume(volumes: ArrayList<TRTCCloudDef.TRTCVolumeInfo>?, totalVolume: Int) {
        // A null userId becomes the empty key. If a key repeats, associate keeps the last volume.
        val byKey = (volumes ?: emptyList()).associate { (it.userId ?: "") to it.volume }
        val manager = engine.events.manager
        val value = manager._state.value ?: return
        val selfId = manager.selfId
        // 空 userId 表示本地用户；远端 userId 取最后一个 '_' 之后的数字
        val byUser = byKey.mapNotNull { (key, volume) ->
            val id = if (key.isEmpty()) selfId else key.substringAfterLast('_').toLongOrNull()
            id?.let { it to volume }
        }.toMap()
        // 音量 >= 20 视为正在说话；自己静音时不计入
        val speaking = byUser.filter { (id, volume) -> volume >= 20 && (id != selfId || !value.muted) }.keys
        val tileIds = value.tiles.toSet()
        // Same filter as speaking, so the loudest is always one of the speaking ids, or null.
        val loudest = byUser.filter { (id, volume) -> volume >= 20 && (id != selfId || !value.muted) }
            .maxByOrNull { it.value }?.key
        val now = System.currentTimeMillis()
        val firstOther = value.tiles.firstOrNull { it != selfId }
        val current = value.activeSpeaker?.takeIf { it.userId in tileIds }
        // 切换到另一位说话者前，当前说话者至少保持 3 秒
        val speaker = if (loudest != null && loudest in tileIds) {
            when {
                current == null -> ActiveSpeaker(loudest, now)
                // The same speaker is kept and its timestamp refreshed, which restarts the
                // 3-second hold.
                current.userId == loudest -> ActiveSpeaker(current.userId, now)
                now - current.lastSpokeAt >= 3000L -> ActiveSpeaker(loudest, now)
                else -> current
            }
        } else {
            // The fallback has lastSpokeAt 0, so the first loud tile member replaces it
            // immediately.
            current ?: firstOther?.let { ActiveSpeaker(it, 0L) }
        }
        // Nothing is written when neither value changed, so repeated volume reports produce no
        // state updates.
        if (speaking == value.speaking && speaker == value.activeSpeaker) return
        val presenter = value.presenter
        manager._state.value = value.copy(speaking = speaking, activeSpeaker = speaker)
        // presenter is read back from the new state, so video is reapplied only when these changes
        // alter it.
        if (manager._state.value?.presenter != presenter) manager.applyVideo()
    }
}

/** 引擎事件的接收方：连接状态回调，断线超过 30 秒后离开会议。 */
class MeetingEngineEvents(val manager: MeetingManager) {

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
                CallService.stop(manager.context)
                manager.servicePending = false
                manager.cancelNotification()
                manager.leaveRemote(cur.meetingId)
                manager._minimized.value = false
                if (MeetingActivity.visible) {
                    // 有界面：保留一个明确的非活动状态。
                    manager._state.value = cur.copy(
                        phase = MeetingManager.Phase.LOST,
                        audioOn = emptySet(), videoOn = emptySet(),
                        talking = emptySet(), subOn = emptySet(),
                        reconnecting = false, shareStage = Stage.IDLE,
                    )
                } else {
                    manager._state.value = null
                    Toasts.show("网络连接已断开，你已离开会议")
                }
            }
        }
    }
}
