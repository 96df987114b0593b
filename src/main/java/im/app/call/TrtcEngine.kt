/*
 * Wraps the shared TRTCCloud for one call's room and forwards SDK callbacks into CallManager
 * state. enter assigns cloud, and setSpeaker and showRemote do nothing while cloud is null. The
 * listener reaches CallManager through events.manager and updates its _state and trtcIds, or calls connected,
 * hangup and applyVideo, in response to room, video and volume events. remoteShown records the
 * view each remote user is drawn into, so showRemote can rebind instead of restarting and
 * stopRemote or exit can undo the bindings.
 */
package im.app.call

import android.content.Context
import android.os.Bundle
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import im.core.model.ImLog
import im.core.protocol.CallRtc

/**
 * TRTC SDK 封装：入房/退房、扬声器路由、远端画面绑定；SDK 回调经 [listener] 转给 [CallManager]。
 */
class TrtcEngine(private val context: Context, private val events: EngineListener) {
    /**
     * This is non-null only between enter and exit. exit clears it first, so a second exit returns
     * at once.
     */
    var cloud: TRTCCloud? = null

    /** 本地预览标记，退房时复位。 */
    var previewing = false

    /**
     * Maps a TRTC userId to the view currently bound to that user's big stream.
     */
    val remoteShown = HashMap<String, TXCloudVideoView>()

    private val listener = object : TRTCCloudListener() {
        override fun onEnterRoom(result: Long) {
            // 入房失败（<=0）：挂断并提示
            if (result <= 0L) events.manager.hangup("连接失败，请稍后再试")
        }

        override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
            ImLog.w("TrtcEngine", "trtc error $errCode $errMsg")
        }

        // 断网：通知上层进入重连态。

        override fun onConnectionLost() = events.onConnection(true)

        // 恢复：通知上层退出重连态。

        override fun onConnectionRecovery() = events.onConnection(false)

        // 远端入房：群通话把 trtcUserId 映射回业务 uid；呼叫/接听/连接中时即接通（单聊记下对端 trtcUserId）。
        override fun onRemoteUserEnterRoom(userId: String) {
            val m = events.manager
            m.run {
                val cur = m._state.value ?: return
                if (cur.group) {
                    // The business uid is the text after the last underscore, and ids without a
                    // numeric suffix are skipped. For example, "r_1001" maps 1001 to "r_1001".
                    userId.substringAfterLast('_').toLongOrNull()
                        ?.let { trtcIds[it] = userId }
                }
                // A user who enters in any other phase, such as CONNECTED, changes nothing beyond
                // trtcIds.
                if (cur.phase in setOf(
                        CallManager.Phase.OUTGOING,
                        CallManager.Phase.ACCEPTING,
                        CallManager.Phase.CONNECTING,
                    )
                ) {
                    connected(cur.copy(remoteUserId = if (cur.group) null else userId))
                }
            }
        }

        // 远端离房：群通话摘掉该成员的视频/说话态；单聊在连接中/已接通时挂断。
        override fun onRemoteUserLeaveRoom(userId: String, reason: Int) {
            // The view is released before the state check, so it is unbound even when there is no
            // current state.
            stopRemote(userId)
            val m = events.manager
            m.run {
                val cur = m._state.value ?: return
                if (cur.group) {
                    userId.substringAfterLast('_').toLongOrNull()?.let { uid ->
                        trtcIds.remove(uid)
                        // Subtracting an absent uid leaves both sets unchanged, so a repeated
                        // leave has no further effect.
                        m._state.value = cur.copy(videoUsers = cur.videoUsers - uid, speaking = cur.speaking - uid)
                        applyVideo()
                    }
                } else if (cur.phase == CallManager.Phase.CONNECTED || cur.phase == CallManager.Phase.CONNECTING) {
                    // A reason of 0 gives the normal end message, and any other value gives the
                    // network-error message.
                    hangup(if (reason == 0) "通话结束" else "对方网络异常，通话已结束")
                }
            }
        }

        override fun onUserVideoAvailable(userId: String, available: Boolean) {
            val m = events.manager
            m.run {
                val cur = m._state.value ?: return
                if (cur.group) {
                    // In a group call, video from a user without a numeric suffix is ignored, and
                    // applyVideo is not run.
                    val uid = userId.substringAfterLast('_').toLongOrNull() ?: return
                    trtcIds[uid] = userId
                    m._state.value =
                        cur.copy(videoUsers = if (available) cur.videoUsers + uid else cur.videoUsers - uid)
                } else {
                    // In a single call, each callback also overwrites remoteUserId with the sender's
                    // userId.
                    m._state.value = cur.copy(remoteVideo = available, remoteUserId = userId)
                }
                applyVideo()
            }
        }

        // 群通话按音量（>=20）算出正在说话的成员；本地用户 userId 为空串，未静音时计为自己。
        override fun onUserVoiceVolume(userVolumes: ArrayList<TRTCCloudDef.TRTCVolumeInfo>?, totalVolume: Int) {
            // A null userId becomes the empty string and so counts as the local user. If a userId
            // appears twice, associate keeps the last volume.
            val map = (userVolumes ?: emptyList()).associate { (it.userId ?: "") to it.volume }
            val m = events.manager
            m.run {
                val cur = m._state.value ?: return
                if (!cur.group) return
                val speaking = map.filterValues { it >= 20 }
                    .keys.mapNotNull { k -> if (k.isEmpty()) selfId.takeIf { !cur.muted } else k.substringAfterLast('_').toLongOrNull() }.toSet()
                // The state is written only when the set changes, so identical reports cause no
                // update.
                if (speaking != cur.speaking) m._state.value = cur.copy(speaking = speaking)
            }
        }
    }

    /**
     * TRTC SDK 入房：先退旧房，设编码参数后以主播角色进房并开本地音频；
     * [volumeEval] 为真时开启音量评估，最后按 [speaker] 设置音频路由。
     */
    fun enter(rtc: CallRtc, speaker: Boolean, volumeEval: Boolean) {
        exit() // 重入先拔旧房
        // The listener is added on each enter and removed by exit, which enter calls first, so it
        // is attached once per room.
        val c = TRTCCloud.sharedInstance(context.applicationContext).also { cloud = it }
        c.addListener(listener)
        val enc = TRTCCloudDef.TRTCVideoEncParam().apply {
            videoResolution = 110
            videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT
            videoFps = 15
            videoBitrate = 900
            minVideoBitrate = 200
            enableAdjustRes = true
        }
        c.setVideoEncoderParam(enc)
        c.enterRoom(
            TRTCCloudDef.TRTCParams().apply {
                sdkAppId = rtc.sdkAppId.toInt()
                userId = rtc.userId
                userSig = rtc.userSig
                strRoomId = rtc.roomId
                role = TRTCCloudDef.TRTCRoleAnchor
            },
            TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL,
        )
        c.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH)
        // onUserVoiceVolume only fires while evaluation is enabled, so without it no speaking
        // state is computed.
        if (volumeEval) {
            c.enableAudioVolumeEvaluation(
                true,
                TRTCCloudDef.TRTCAudioVolumeEvaluateParams().apply {
                    interval = 300
                },
            )
        }
        // The route is set last, when cloud is already assigned, because setSpeaker does nothing
        // while cloud is null.
        setSpeaker(speaker)
    }

    /**
     * TRTC SDK 退房：停预览、停远端画面、关音量评估、停本地音频、退房并移除监听；
     * 异常只记日志，随后复位预览标记并清空远端画面表。
     */
    fun exit() {
        val c = cloud ?: return
        // cloud is cleared before teardown, so the engine counts as out of the room even if an SDK
        // call below throws.
        cloud = null
        try {
            c.stopLocalPreview()
            c.stopAllRemoteView()
            c.enableAudioVolumeEvaluation(false, TRTCCloudDef.TRTCAudioVolumeEvaluateParams())
            c.stopLocalAudio()
            c.exitRoom()
            c.removeListener(listener)
        } catch (t: Throwable) {
            ImLog.w("TrtcEngine", "exit room failed", t)
        }
        // These resets run even when a teardown call has thrown.
        previewing = false
        remoteShown.clear()
    }

    fun setSpeaker(speaker: Boolean) {
        cloud?.deviceManager?.setAudioRoute(
            if (speaker) {
                TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone
            } else {
                TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece
            },
        )
    }

    /**
     * TRTC SDK 远端画面绑定（大画面流）：已绑在同一 view 上则不动；已绑别的 view 则换挂，否则新开。
     */
    fun showRemote(userId: String, view: TXCloudVideoView) {
        val c = cloud ?: return
        // Passing the view that is already bound makes no SDK call.
        if (remoteShown[userId] == view) return
        val prev = remoteShown[userId]
        if (prev != null) c.updateRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view)
        else c.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view)
        remoteShown[userId] = view
    }

    /** TRTC SDK 远端画面停止：uid 为 null 时停掉全部已绑定的，否则只停该 uid（已绑定时）。 */
    fun stopRemote(uid: String?) {
        // null selects every bound user. A uid that is not bound yields an empty list, so nothing
        // is stopped.
        val uids = when (uid) { null -> remoteShown.keys.toList(); else -> listOfNotNull(uid.takeIf { it in remoteShown }) }
        uids.forEach {
            // The map entry is removed even when cloud is null.
            cloud?.stopRemoteView(it, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
            remoteShown.remove(it)
        }
    }
}
