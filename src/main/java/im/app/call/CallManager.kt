/*
 * Tracks the one call this device may have, publishing it as a nullable Ui state, and keeps a
 * group-call board beside it. Server snapshots enter through apply(), which compares each
 * ServerCall with the local call and with bounded memories of finished calls and handled invites,
 * picks a CallReaction, and then rings, connects, updates or ends. end() bumps epoch, stops the
 * timer, heartbeat, sounds and engine, marks the call ENDED, and clears it after a delay through
 * closer. Coroutines that outlive a step capture epoch so they can tell the call has changed.
 * Remote hangups run on a separate IO scope.
 */
package im.app.call

import android.Manifest
import im.core.model.ApiException
import im.core.model.ImLog
import java.util.concurrent.CancellationException
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.tencent.rtmp.ui.TXCloudVideoView
import im.app.ui.components.Toasts
import im.core.presentation.CallReaction
import im.core.presentation.CardUi
import im.core.presentation.GroupCallBoard
import im.core.presentation.LocalCall
import im.app.call.CallManager.Phase
import im.core.protocol.CallParticipant
import im.core.protocol.ServerCall
import im.data.network.AppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * selfId finds this user in participant lists, and deviceId is compared with a snapshot's source
 * device to tell this device's own actions from another device's.
 */
class CallManager(
    val context: Context,
    val selfId: Long,
    val deviceId: String,
    val api: AppApi,
    val displayName: (Long?) -> String,
) {
    /** 通话阶段。 */
    enum class Phase {
        /** 发起中。 */
        STARTING,

        /** 主叫等待接听。 */
        OUTGOING,

        /** 被叫振铃。 */
        INCOMING,

        /** 被叫已点接听，accept 请求进行中。 */
        ACCEPTING,

        /** 已接听，正在进入房间。 */
        CONNECTING,

        /** 已接通。 */
        CONNECTED,

        /** 终态，停留片刻后清空。 */
        ENDED,
    }

    /** 通话界面状态。 */
    data class Ui(
        val callId: Long,
        val cid: Long,
        val peerId: Long,
        val peerName: String,
        /** 媒体类型（"audio" / "video"）。 */
        val media: String,
        val outgoing: Boolean,
        val phase: Phase,
        /** 扬声器开关。 */
        val speaker: Boolean,
        val connectedAt: Long = 0L,
        /** 静音开关。 */
        val muted: Boolean = false,
        /** 摄像头关闭。 */
        val cameraOff: Boolean = false,
        /** 前置（true）还是后置（false）摄像头。 */
        val frontCamera: Boolean = true,
        val remoteUserId: String? = null,
        val remoteVideo: Boolean = false,
        val weakNetwork: Boolean = false,
        /** 展示给用户的提示文案（null = 无）。 */
        val hint: String? = null,
        /** 群通话标记。 */
        val group: Boolean = false,
        val participants: List<CallParticipant> = emptyList(),
        /** 已发布视频的参与者。 */
        val videoUsers: Set<Long> = emptySet(),
        /** 正在说话的参与者。 */
        val speaking: Set<Long> = emptySet(),
    ) {
        /**
         * Any media string other than exactly "video", including "audio", makes this false.
         */
        val video: Boolean get() = media == "video"
    }

    /**
     * Null means no call. An ENDED value stays until the closer job clears it, so the screen can
     * show the end reason.
     */
    val _state = MutableStateFlow<Ui?>(null)
    val state: StateFlow<Ui?> = _state.asStateFlow()
    /**
     * These are hooks the owner replaces. The defaults mean "not in a meeting" and "invite
     * notifications allowed".
     */
    var inMeeting: () -> Boolean = { false }
    var callInviteNotify: () -> Boolean = { true }
    /**
     * Updated with every snapshot at the top of apply(), even when the reaction is Ignore.
     */
    val _board = MutableStateFlow(GroupCallBoard(emptyMap(), emptyList()))
    val board: StateFlow<GroupCallBoard> = _board.asStateFlow()
    val _minimized = MutableStateFlow(false)
    val minimized: StateFlow<Boolean> = _minimized.asStateFlow()
    /**
     * Main.immediate keeps every state change on the main thread. SupervisorJob keeps one failed
     * child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // 挂断请求走独立的 IO 作用域。
    val detached = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val sounds = CallSounds(context)
    val prefs = context.getSharedPreferences("im_call", Context.MODE_PRIVATE)
    /**
     * Holds the IDs of the last 50 calls handled on this device, oldest first. apply() uses it to
     * ignore late 1:1 snapshots.
     */
    val finished = ArrayDeque<Long>()
    /**
     * Maps callId to the invitedAt of the last group invite handled here. Insertion order lets the
     * oldest entry be evicted first.
     */
    val invites = LinkedHashMap<Long, Long>()
    /**
     * Holds a single timeout slot shared by the incoming-ring timeout and the outgoing connect
     * timeout. startTimer() cancels the previous one.
     */
    var timer: Job? = null
    var closer: Job? = null
    var heartbeat: Job? = null
    /**
     * Joined by hangupBeforeLogout after the hangup request.
     */
    var inflightRequest: Job? = null
    // 最近一次挂断请求的协程。
    var lastHangup: Job? = null
    /**
     * Rises on every new ring and every end(), so a coroutine holding an old value knows its call
     * is gone.
     */
    var epoch = 0
    /**
     * Counts local media switches. While mediaPending is set, syncMedia() will not overwrite the
     * local media with the server's.
     */
    var mediaSeq = 0
    var mediaPending = false
    var overlayAsked = false
    // `ringSilenced`=来电在后台被静音，回到前台时需重新响铃。
    var ringSilenced = false

    // 群视频渲染：userId→视频瓦片、userId→TRTC 用户 ID。
    val tileViews = HashMap<Long, TXCloudVideoView>()
    /**
     * Cleared in end() along with the engine exit.
     */
    val trtcIds = HashMap<Long, String>()
    // 1:1 视频的两个渲染视图。
    var localView: TXCloudVideoView? = null
    var remoteView: TXCloudVideoView? = null
    /**
     * Floating-window views. When present, applyVideo() prefers them over the full-screen ones.
     */
    var floatLocal: TXCloudVideoView? = null
    var floatRemote: TXCloudVideoView? = null
    val engine = TrtcEngine(context, EngineListener(this))

    val active: Boolean
        get() = _state.value?.let { it.phase != Phase.ENDED } == true

    // 提示被邀请成员中哪些正在忙线。
    internal fun showBusy(call: ServerCall, userIds: List<Long>) {
        val names = call.participants
            .filter { it.userId in userIds && it.state == "busy" }
            .map { displayName(it.userId) }
        if (names.isNotEmpty()) Toasts.show(names.joinToString("、") + " 正在通话中")
    }

    /**
     * staleId is an orphaned call ID from prefs, used only when no local call exists. seq is the
     * media sequence echoed by the server, and null means no check.
     */
    fun apply(
        call: ServerCall,
        sourceDevice: String?,
        staleId: Long = 0L,
        seq: Int? = null,
    ) {
        _board.update { it.apply(call) }
        // A lingering ENDED call counts as no call, so a new invite can ring during the close
        // delay.
        val current = _state.value?.takeUnless { it.phase == Phase.ENDED }
        // A local call with no server id yet is matched as -1. accepted is true for an incoming
        // call that is past INCOMING.
        val local = current?.let {
            LocalCall(
                it.callId.takeIf { id -> id != 0L } ?: -1L,
                it.outgoing,
                !it.outgoing && it.phase in setOf(Phase.ACCEPTING, Phase.CONNECTING, Phase.CONNECTED),
            )
        }
        val dismissed = finished.toSet()
        val declined = invites.toMap()
        val group = CardUi.isGroup(call)
        val selfState = CardUi.stateOf(call, selfId)
        // Branch order matters: snapshots of the current call are handled first, then filters for
        // other calls, then ringing. Example: in a 1:1 incoming call still INCOMING, a "connected"
        // snapshot from another device gives AnsweredElsewhere, but from this device it gives
        // Connected.
        val reaction: CallReaction = when {
            local != null && call.callId == local.callId -> when {
                !group -> when {
                    call.state == "ended" -> CallReaction.Ended(call)
                    call.state != "connected" -> CallReaction.Ignore
                    local.outgoing || local.accepted || sourceDevice == deviceId -> CallReaction.Connected
                    else -> CallReaction.AnsweredElsewhere
                }
                // A group call ends locally once the whole call ends or this user's state is no
                // longer busy by CardUi.busy. A "joined" state from another device on an
                // unaccepted invite means it was answered elsewhere.
                call.state == "ended" || !CardUi.busy(selfState) -> CallReaction.Ended(call)
                selfState != "joined" || local.outgoing || local.accepted -> CallReaction.Updated(call)
                sourceDevice == deviceId -> CallReaction.Updated(call)
                else -> CallReaction.AnsweredElsewhere
            }
            // For calls other than the current one, ended snapshots are ignored, and so are 1:1
            // calls already in finished.
            call.state == "ended" || (!group && call.callId in dismissed) -> CallReaction.Ignore
            local == null && staleId != 0L && call.callId == staleId -> CallReaction.Stale(call.callId)
            selfState != "ringing" -> CallReaction.Ignore
            // 群邀请：本设备已处理过的同一批邀请不再响铃。
            group && declined[call.callId]?.let {
                it >= (CardUi.participant(selfId, call.participants)?.invitedAt ?: 0L)
            } == true -> CallReaction.Ignore
            // A second ringing call while one is live is rejected as busy rather than replacing
            // it.
            local != null -> CallReaction.RejectBusy(call.callId)
            else -> CallReaction.Ring(call)
        }
        when (reaction) {
            is CallReaction.Ring -> {
                val instance = reaction.call
                val mode = context.getSystemService(AudioManager::class.java)?.mode
                // An audio mode of in-call or in-communication means another call holds the audio,
                // so the invite is refused.
                val focused = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
                if (focused || inMeeting()) {
                    // 正在通话或会议中：记下邀请后以忙线拒绝。
                    remember(instance.callId)
                    instance.participants.firstOrNull { it.userId == selfId }?.let { rememberInvite(instance.callId, it.invitedAt) }
                    // return skips the shared tail, so syncMedia is called here instead.
                    hangupRemote(instance.callId, true)
                    syncMedia(call, sourceDevice, seq)
                    return
                }
                // 先停掉上一通的收尾协程，避免它晚到把新来电清掉。
                closer?.cancel()
                // fresh() resets per-call flags, and the epoch bump invalidates coroutines left
                // from the previous call.
                fresh()
                epoch++
                val group = instance.convType == 2
                var callerId = instance.callerId
                if (group) {
                    // 群来电显示邀请人。
                    instance.participants.firstOrNull { it.userId == selfId }
                        ?.inviterId?.takeIf { it > 0L }?.let { callerId = it }
                }
                val caller = displayName(callerId)
                val media = instance.media
                // Speaker is on for group or video calls, and a group audio call starts with the
                // camera off.
                val speaker = group || media == "video"
                val cameraOff = group && instance.media != "video"
                _state.value = Ui(
                    callId = instance.callId,
                    cid = instance.cid,
                    peerId = callerId,
                    peerName = caller,
                    media = media,
                    outgoing = false,
                    phase = Phase.INCOMING,
                    speaker = speaker,
                    cameraOff = cameraOff,
                    group = group,
                    participants = instance.participants,
                )
                // In the foreground it rings and opens the call screen. In the background with
                // notifications off, the state is set but nothing rings until onAppForeground().
                if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    sounds.ring()
                    CallActivity.open(context)
                } else if (callInviteNotify()) {
                    // App 在后台：响铃并弹来电通知。
                    sounds.ring()
                    val mediaLabel = if (group) { if (media == "video") "视频通话" else "语音通话" } else { if (media == "video") "视频通话" else "语音通话" }
                    val what = if (group) "邀请你加入群$mediaLabel" else "邀请你$mediaLabel"
                    showIncoming(context, caller, what)
                }
                // The heartbeat is replaced per call and cancelled in end().
                startHeartbeat(instance.callId)
                // 来电超时。
                startTimer(NOTIFY_DELAY) { if (_state.value?.phase == Phase.INCOMING) end(800L, "未接听") }
            }
            is CallReaction.RejectBusy -> {
                remember(reaction.callId)
                // 已有通话：记下 invitedAt 后以忙线拒绝新邀请。
                CardUi.participant(selfId, call.participants)?.let { rememberInvite(reaction.callId, it.invitedAt) }
                hangupRemote(reaction.callId, true)
            }
            // Only an outgoing call still in OUTGOING moves to CONNECTING. From there it has
            // RING_DELAY (30 s) to reach CONNECTED, since connected() cancels this timer, before
            // it ends as "no answer".
            CallReaction.Connected -> current?.let { current ->
                if (!current.outgoing || current.phase != Phase.OUTGOING) return@let
                sounds.stop()
                timer?.cancel()
                val connecting = current.copy(phase = Phase.CONNECTING)
                _state.update { connecting }
                startTimer(RING_DELAY) { mediaPending = false; end(800L, "对方无应答") }
            }
            is CallReaction.Updated -> current?.let { current ->
                val updatedCall = reaction.call
                // Drops video tiles of users who are no longer joined. Example: videoUsers {5,7}
                // with joined {5,9} leaves {5}.
                val joinedIds = CardUi.joined(updatedCall).toSet()
                val visibleJoin = current.videoUsers.filter { it in joinedIds }.toSet()
                val update = current.copy(participants = updatedCall.participants, videoUsers = visibleJoin)
                // 主叫仍在等待接听时，已加入人数达到两人即视为接通。
                if (current.phase == Phase.OUTGOING && joinedIds.size >= 2) connected(update) else _state.update { update }
                applyVideo()
            }
            CallReaction.AnsweredElsewhere -> end(800L, "已在其他设备接听")
            is CallReaction.Ended -> {
                // 群通话结束时先同步最新的参与者列表，随后 end() 把 phase 置为 ENDED。
                current?.takeIf { it.group }?.let { cur ->
                    _state.update { cur.copy(participants = reaction.call.participants) }
                }
                // Group calls take the text from this user's own participant state. 1:1 calls take
                // it from the call result and whether this user placed the call.
                val endedCall = reaction.call
                val reason = when {
                    CardUi.isGroup(endedCall) -> when (CardUi.stateOf(endedCall, selfId)) {
                        "rejected" -> "已拒绝"
                        "missed" -> "未接听"
                        "canceled" -> if (endedCall.callerId == selfId) "已取消" else "通话已取消"
                        "busy" -> "已挂断"
                        else -> "通话结束"
                    }
                    else -> {
                        val outgoing = endedCall.callerId == selfId
                        when (endedCall.result) {
                            "completed" -> "通话结束"
                            "canceled" -> if (outgoing) "已取消" else "对方已取消"
                            "rejected" -> if (outgoing) "对方已拒绝" else "已拒绝"
                            "missed" -> if (outgoing) "对方无应答" else "未接听"
                            "busy" -> if (outgoing) "对方忙线中" else "已挂断"
                            else -> "通话结束"
                        }
                    }
                }
                end(800L, reason)
            }
            is CallReaction.Stale -> {
                // 遗留的通话记录已过期：清除并挂断。
                prefs.edit().remove(KEY_ORPHAN_CALL).apply()
                hangupRemote(reaction.callId, false)
            }
            CallReaction.Ignore -> Unit
        }
        // Runs for every reaction, including Ignore, so media changes in any snapshot of the
        // current 1:1 call are seen.
        syncMedia(call, sourceDevice, seq)
    }

    /**
     * Does nothing unless a call is INCOMING. If a meeting is running, the call ends at once with
     * no reason (no toast) and the server is told busy.
     */
    fun accept(cameraOff: Boolean, asAudio: Boolean) {
        val ui = _state.value
        if (ui == null || ui.phase != Phase.INCOMING) return
        if (blockedByMeeting()) {
            end(0L, null)
            if (ui.callId != 0L) hangupRemote(ui.callId, true)
            return
        }
        sounds.stop()
        timer?.cancel()
        context.getSystemService(NotificationManager::class.java)?.cancel(INCOMING_NOTIFICATION_ID)
        // 1:1 视频来电选择以语音接听时，先把本地切到语音。
        val areaSwapped = asAudio && !ui.group && ui.video
        if (areaSwapped) {
            mediaSeq++
            mediaPending = true
            switchLocal(ui, "audio", openCamera = true)
        }
        // Read again because switchLocal() may have replaced the state.
        val accepted = _state.value ?: return
        val accepting = accepted.copy(
            phase = Phase.ACCEPTING,
            cameraOff = accepted.cameraOff || cameraOff,
        )
        _state.update { accepting }
        startService(accepted, true)
        // acceptCall receives this epoch so it can notice that the call ended or was replaced
        // while the request ran.
        val acceptEpoch = epoch
        scope.launch { acceptCall(areaSwapped, this@CallManager, accepted, acceptEpoch) }
    }

    /**
     * Does nothing until the engine has a cloud. Call it after any change to views, camera, media
     * or video users.
     */
    fun applyVideo() {
        val ui = _state.value ?: return
        if (engine.cloud == null) return
        if (ui.group) {
            val view = tileViews[selfId]
            if (ui.cameraOff) {
                if (engine.previewing) {
                    engine.cloud?.stopLocalPreview()
                    engine.previewing = false
                }
            } else if (view != null) {
                engine.cloud?.let { cloud ->
                    if (engine.previewing) cloud.updateLocalView(view) else cloud.startLocalPreview(ui.frontCamera, view)
                    engine.previewing = true
                }
            }
            // Keeps only users who have both a TRTC id and a tile. Streams no longer in the result
            // are stopped before the rest are shown.
            val shown = ui.videoUsers.mapNotNull { userId ->
                val trtcId = trtcIds[userId]
                val tile = if (trtcId != null) tileViews[userId] else null
                if (trtcId != null && tile != null) trtcId to tile else null
            }.toMap()
            // The keys are copied first because stopRemote may change remoteShown during the loop.
            engine.remoteShown.keys.toSet().filter { it !in shown }.forEach { engine.stopRemote(it) }
            for ((trtcId, tile) in shown) engine.showRemote(trtcId, tile)
        } else {
            // 1:1 audio stops the local preview and every remote stream.
            if (!ui.video) {
                if (engine.previewing) {
                    engine.cloud?.stopLocalPreview()
                    engine.previewing = false
                }
                engine.stopRemote(null)
                return
            }
            // 悬浮窗的视图优先。
            val local = floatLocal ?: localView
            if (ui.cameraOff) {
                if (engine.previewing) {
                    engine.cloud?.stopLocalPreview()
                    engine.previewing = false
                }
            } else if (local != null) {
                engine.cloud?.let { cloud ->
                    if (engine.previewing) cloud.updateLocalView(local) else cloud.startLocalPreview(ui.frontCamera, local)
                    engine.previewing = true
                }
            }
            val remote = floatRemote ?: remoteView
            // When remote video is on but the id or view is missing, nothing is stopped, so an
            // existing stream keeps running.
            if (ui.remoteVideo) {
                val remoteUserId = ui.remoteUserId
                if (remoteUserId != null && remote != null) {
                    engine.showRemote(remoteUserId, remote)
                    return
                }
            }
            if (!ui.remoteVideo) engine.stopRemote(null)
        }
    }

    /** 发起 1:1 通话：先显示呼叫界面（STARTING），再向服务端创建通话。 */
    fun start(cid: Long, peerId: Long, media: String) {
        if (active || blockedByMeeting()) return
        begin(Ui(callId = 0L, cid = cid, peerId = peerId, peerName = displayName(peerId), media = media, outgoing = true,
            phase = Phase.STARTING, speaker = media == "video", cameraOff = media != "video" || !cameraGranted()))
        val my = epoch
        scope.launch { startCall(cid, media, my) }
    }

    /** 发起群通话，邀请 [userIds]。 */
    fun startGroup(cid: Long, media: String, userIds: List<Long>) {
        if (active || blockedByMeeting()) return
        begin(Ui(callId = 0L, cid = cid, peerId = selfId, peerName = displayName(selfId), media = media, outgoing = true,
            phase = Phase.STARTING, speaker = true, cameraOff = media != "video" || !cameraGranted(), group = true))
        val my = epoch
        scope.launch { startGroupCall(cid, media, userIds, my) }
    }

    /** 加入进行中的群通话。 */
    fun join(call: ServerCall) {
        if (active || blockedByMeeting()) return
        begin(Ui(callId = call.callId, cid = call.cid, peerId = call.callerId, peerName = displayName(call.callerId),
            media = call.media, outgoing = false, phase = Phase.ACCEPTING, speaker = true,
            cameraOff = call.media != "video" || !cameraGranted(), group = true, participants = call.participants))
        val ui = _state.value ?: return
        val my = epoch
        scope.launch { joinCall(call, my, ui) }
    }

    /** 从悬浮窗回到通话页。 */
    fun showCallScreen() {
        if (_state.value != null) CallActivity.open(context)
    }

    /** 邀请成员加入当前群通话。 */
    fun invite(userIds: List<Long>) {
        val ui = _state.value ?: return
        if (ui.callId == 0L || ui.phase == Phase.ENDED || userIds.isEmpty()) return
        val my = epoch
        scope.launch { inviteAndShowBusy(ui, userIds, my) }
    }

    /** A call this device starts or joins: reset the per-call flags, show it and open the call screen. */
    private fun begin(ui: Ui) {
        closer?.cancel()
        fresh()
        epoch++
        _state.value = ui
        startService(ui, false)
        CallActivity.open(context)
    }

    private fun cameraGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** 主叫 70 秒无人接听。 */
    fun onRingTimeout() {
        if (_state.value?.phase == Phase.OUTGOING) hangup("对方无应答")
    }

    /** 群通话 70 秒无人加入。 */
    fun onGroupRingTimeout() {
        if (_state.value?.phase == Phase.OUTGOING) hangup("无人接听")
    }

    fun blockedByMeeting(): Boolean {
        if (!inMeeting()) return false
        Toasts.show("你正在会议中")
        return true
    }

    /**
     * The stored orphan id is passed as staleId so a leftover call can be hung up. apply() is
     * posted to the main scope after the network call.
     */
    suspend fun checkActive() {
        val orphan = prefs.getLong(KEY_ORPHAN_CALL, 0L)
        val calls = api.active().map { it as ServerCall }
        scope.launch { for (call in calls) this@CallManager.apply(call, null, orphan) }
    }

    /**
     * An existing connectedAt is kept, so calling this again does not reset the shown duration.
     */
    fun connected(ui: Ui) {
        sounds.stop()
        engine.cloud?.muteLocalAudio(ui.muted)
        timer?.cancel()
        val connectedUi = ui.copy(
            phase = Phase.CONNECTED,
            connectedAt = ui.connectedAt.takeIf { it > 0L } ?: SystemClock.elapsedRealtime(),
        )
        _state.value = connectedUi
        startService(ui, true)
    }

    /**
     * A null reason shows no toast. The closer clears state only if it is still ENDED, and a new
     * Ring also cancels closer, so a call started during the delay survives.
     */
    fun end(delayMs: Long = 800L, reason: String?) {
        val ui = _state.value ?: return
        if (ui.phase == Phase.ENDED) return
        epoch++
        if (ui.callId != 0L) remember(ui.callId)
        if (ui.group && ui.callId != 0L) {
            ui.participants.firstOrNull { it.userId == selfId }?.let { rememberInvite(ui.callId, it.invitedAt) }
        }
        heartbeat?.cancel()
        timer?.cancel()
        sounds.stop()
        engine.exit()
        trtcIds.clear()
        CallService.stop(context)
        context.getSystemService(NotificationManager::class.java)?.cancel(INCOMING_NOTIFICATION_ID)
        prefs.edit().remove(KEY_ORPHAN_CALL).apply()
        mediaPending = false
        _minimized.value = false
        _state.value = ui.copy(phase = Phase.ENDED, hint = reason, speaking = emptySet())
        if (!CallActivity.visible && reason != null) Toasts.show(reason)
        closer = scope.launch {
            delay(delayMs)
            if (_state.value?.phase == Phase.ENDED) _state.value = null
        }
    }

    fun fresh() {
        _minimized.value = false
        overlayAsked = false
        mediaPending = false
        ringSilenced = false
    }

    /**
     * A null reason clears at once but still picks a text by phase ordinal: 0 or 1 gives
     * "canceled", 2 gives "rejected", and others give "call ended". Local state ends first, then
     * the server request is sent.
     */
    fun hangup(reason: String?) {
        val ui = _state.value
        if (ui == null || ui.phase == Phase.ENDED) return
        end(if (reason == null) 0L else 800L, reason ?: when (ui.phase.ordinal) {
            0, 1 -> "已取消"
            2 -> "已拒绝"
            else -> "通话结束"
        })
        if (ui.callId != 0L) hangupRemote(ui.callId, false)
    }

    /**
     * Hangs up on Main and reads the hangup job that hangupRemote just stored. If there was no
     * call, lastHangup holds whatever job ran before.
     */
    suspend fun hangupBeforeLogout(timeoutMs: Long) {
        val request = withContext(Dispatchers.Main) {
            hangup(null)
            lastHangup
        }
        withTimeoutOrNull(timeoutMs) { awaitCallLeave(request) { inflightRequest } }
    }

    /**
     * Each call replaces lastHangup, so only the newest request is tracked. busy tells the server
     * to reject as busy.
     */
    fun hangupRemote(callId: Long, busy: Boolean) {
        lastHangup = detached.launch { hangupRemoteWithRetry(callId, busy) }
    }

    fun switchMedia(media: String) {
        // 仅 1:1 且通话未结束时切换：先切本地，再通知服务端。
        val source = _state.value ?: return
        if (source.group || source.callId == 0L || source.media == media || source.phase == Phase.ENDED) return
        mediaSeq++
        mediaPending = true
        switchLocal(source, media, openCamera = true)
        // The epoch is captured so the async server switch can tell whether the call is still
        // current.
        val reboundEpoch = epoch
        scope.launch { switchMedia(source, media, reboundEpoch) }
    }

    /**
     * Applies the server's media only when no local switch is pending and the sequence matches or
     * is absent. Example: after a local switch with mediaSeq 3 pending, a snapshot with seq 2 is
     * skipped.
     */
    fun syncMedia(call: ServerCall, sourceDevice: String?, seq: Int?) {
        val state = _state.value
        if (state == null || state.group || state.phase == Phase.ENDED || state.callId != call.callId) return
        if (call.state == "ended") return
        val seqOK = seq == null || seq == mediaSeq
        val settled = !mediaPending && seqOK && state.media != call.media
        if (settled) {
            switchLocal(state, call.media, openCamera = false)
            // The toast appears only for changes made from another device.
            if (sourceDevice != deviceId) Toasts.show("对方已切换到${if (call.media == "video") "视频通话" else "语音通话"}")
        }
    }

    fun toggleCamera() {
        val ui = _state.value ?: return
        val toggled = ui.copy(cameraOff = !ui.cameraOff)
        _state.update { toggled }
        // Turning the camera on refreshes the service with the video flag. Turning it off leaves
        // the service as it is.
        if (!toggled.cameraOff && toggled.phase != Phase.ENDED) startService(toggled, toggled.phase == Phase.CONNECTED)
        applyVideo()
    }

    /**
     * Acts only on an INCOMING call whose call screen is hidden while the screen is on. A missing
     * PowerManager counts as screen on. Silencing sets ringSilenced so the ring resumes on return.
     */
    fun onAppBackground() {
        val ui = _state.value ?: return
        val screenOn = context.getSystemService(PowerManager::class.java)?.isInteractive ?: true
        val notify = callInviteNotify()
        val background = if (ui.phase == Phase.INCOMING && !CallActivity.visible && screenOn) {
            if (notify) IncomingRing.Background.NOTIFY else IncomingRing.Background.SILENCE
        } else {
            IncomingRing.Background.NONE
        }
        when (background) {
            IncomingRing.Background.NONE -> Unit
            IncomingRing.Background.SILENCE -> {
                sounds.stop()
                ringSilenced = true
            }
            IncomingRing.Background.NOTIFY -> showIncoming(
                context,
                ui.peerName,
                (if (ui.group) "邀请你加入群${if (ui.media == "video") "视频通话" else "语音通话"}" else "邀请你${if (ui.media == "video") "视频通话" else "语音通话"}"),
            )
        }
    }

    /**
     * If the call screen is visible, it rings again only if the ring was silenced. If the call is
     * not minimized, it opens the screen. If minimized, it just rings.
     */
    fun onAppForeground() {
        val ui = _state.value ?: return
        if (ui.phase != Phase.INCOMING) return
        val shownCalls = CallActivity.visible
        val isMinimized = _minimized.value
        val foreground = when {
            shownCalls -> if (ringSilenced) IncomingRing.Foreground.RING else IncomingRing.Foreground.NONE
            !isMinimized -> IncomingRing.Foreground.OPEN
            else -> IncomingRing.Foreground.RING
        }
        when (foreground) {
            IncomingRing.Foreground.NONE -> Unit
            IncomingRing.Foreground.RING -> {
                ringSilenced = false
                sounds.ring()
            }
            IncomingRing.Foreground.OPEN -> {
                ringSilenced = false
                sounds.ring()
                CallActivity.open(context)
            }
        }
        // 用户回到 App = 已看到来电，收掉通知。
        context.getSystemService(NotificationManager::class.java)?.cancel(INCOMING_NOTIFICATION_ID)
    }

    /**
     * A null result leaves the state alone. apply() runs on the main thread.
     */
    suspend fun refreshGroup(cid: Long) {
        val call = api.activeIn(cid)
        withContext(Dispatchers.Main.immediate) {
            if (call != null) this@CallManager.apply(call, null)
        }
    }

    fun remember(callId: Long) {
        finished.addLast(callId)
        // Duplicates are kept. The queue is capped at 50 by dropping the oldest entries.
        while (finished.size > 50) finished.removeFirst()
    }

    fun rememberInvite(callId: Long, invitedAt: Long) {
        // Removing first moves a re-handled call to the newest position before the cap of 50
        // evicts the oldest.
        invites.remove(callId)
        invites[callId] = invitedAt
        while (invites.size > 50) invites.remove(invites.keys.first())
    }

    fun startHeartbeat(callId: Long) {
        heartbeat?.cancel()
        heartbeat = scope.launch { heartbeatLoop(callId) }
    }

    /**
     * The text depends on group, connected and peer. The flag passed is true for group or video
     * calls.
     */
    fun startService(ui: Ui, connected: Boolean) {
        val text = when {
            ui.group && connected -> "群${if (ui.media == "video") "视频通话" else "语音通话"}中"
            ui.group -> "群${if (ui.media == "video") "视频通话" else "语音通话"}，等待成员接听"
            connected -> "正在与 ${ui.peerName} 通话"
            else -> "正在呼叫 ${ui.peerName}"
        }
        CallService.start(context, text, ui.group || ui.video, false, 0L)
    }

    fun startTimer(delayMs: Long, onTimeout: () -> Unit) {
        timer?.cancel()
        timer = scope.launch {
            delay(delayMs)
            onTimeout()
        }
    }

    /**
     * The camera stays off unless switching to video with openCamera and CAMERA permission
     * granted. So a server-driven switch to video (openCamera=false) keeps it off. The speaker
     * follows video, and the service is left alone while INCOMING.
     */
    fun switchLocal(ui: Ui, media: String, openCamera: Boolean) {
        val video = media == "video"
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val switched = ui.copy(
            media = media,
            speaker = video,
            cameraOff = media != "video" || !openCamera || !granted,
        )
        _state.value = switched
        engine.setSpeaker(video)
        if (switched.video && switched.phase != Phase.INCOMING) {
            startService(switched, switched.phase == Phase.CONNECTED)
        }
        applyVideo()
    }
}

/**
 * The time an outgoing call may spend in CONNECTING before it ends as unanswered.
 */
internal const val RING_DELAY = 30_000L
/**
 * The time an incoming call may ring before it ends as missed.
 */
private const val NOTIFY_DELAY = 70_000L
/**
 * Read by checkActive, and removed on end() and on a Stale reaction.
 */
internal const val KEY_ORPHAN_CALL = "orphan_call_id"
/**
 * Cancelled on accept, end and return to the foreground.
 */
private const val INCOMING_NOTIFICATION_ID = 62001

/** 被叫接听的请求：[toAudio] 为 true 时先把通话切为音频再接听。 */
internal suspend fun acceptCall(toAudio: Boolean, manager: CallManager, ui: CallManager.Ui, my: Int) = with(manager) {
    // [my] is the epoch when accept ran. If end runs while the requests are in flight, the
    // epoch no longer matches and the results are ignored.
    // mediaPending was set by accept when switching to audio; it is cleared once the media
    // request succeeds or any request fails.
    val rtc = try {
        if (toAudio) {
            api.media(ui.callId, "audio")
            mediaPending = false
        }
        api.accept(ui.callId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "CallManager", "accept failed", e)
        mediaPending = false
        if (my == epoch) {
            // Shows an error card built from the API error code (null for non-API
            // exceptions) and lingers 800 ms.
            end(800L, CardUi.error((e as? ApiException)?.code, ui.group))
        }
        return@with
    }
    if (my != epoch) return@with
    _board.value = _board.value.apply(rtc.call)
    // Recorded so checkActive can later find this call; it removes the entry once the
    // server no longer lists the id.
    prefs.edit().putLong("orphan_call_id", ui.callId).apply()
    val value = _state.value
    if (value != null) {
        // Moves to CONNECTING only if the phase is still ACCEPTING; any other phase is
        // kept unchanged.
        _state.value = if (value.phase == Phase.ACCEPTING) {
            value.copy(
                phase = Phase.CONNECTING,
                participants = if (ui.group) rtc.call.participants else value.participants
            )
        } else {
            value
        }
    }
    // Reads the speaker flag from the current state, so a toggle made during the requests
    // is honoured.
    engine.enter(rtc.rtc, _state.value?.speaker ?: ui.speaker, ui.group)
    applyVideo()
    // If the call is not resolved within 30 s, action 8 hangs up with the
    // connection-failure hint.
    startTimer(30000L, CallManagerLambda0(manager, 8))
}

/**
 * Maps a small integer code to one action on the manager, so a single class can serve as a
 * timer callback; accept uses code 8, and codes above 10 fall to the else branch.
 */
internal class CallManagerLambda0(
    private val manager: CallManager,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> manager.hangup("连接失败，请稍后再试")
            1 -> manager.toggleCamera()
            2 -> manager.hangup(null)
            3 -> {
                val value = manager._state.value
                if (value != null) {
                    val front = !value.frontCamera
                    // If the engine's cloud or device manager is null, only the state flips
                    // and no camera switch happens.
                    manager.engine.cloud?.deviceManager?.switchCamera(front)
                    manager._state.value = value.copy(frontCamera = front)
                }
            }
            4 -> {
                val value = manager._state.value
                if (value != null) {
                    // This is the value before toggling, so true here means the call is being
                    // unmuted.
                    val muted = value.muted
                    // 主叫尚未进入房间时只改状态，不操作引擎
                    if (!value.outgoing || value.phase !in setOf(Phase.STARTING, Phase.OUTGOING, Phase.CONNECTING)) {
                        manager.engine.cloud?.muteLocalAudio(!muted)
                    }
                    // Muting removes self from the speaking set: with selfId 7, speaking {7,
                    // 9} becomes {9}. Unmuting leaves the set as it is.
                    manager._state.value = value.copy(
                        muted = !muted,
                        speaking = if (!muted) value.speaking - manager.selfId else value.speaking
                    )
                }
            }
            5 -> manager.hangup(null)
            6 -> {
                val value = manager._state.value
                if (value != null) {
                    val speaker = !value.speaker
                    manager.engine.setSpeaker(speaker)
                    manager._state.value = value.copy(speaker = speaker)
                }
            }
            7 -> manager.end(reason = "未接听")
            8 -> manager.hangup("连接失败，请稍后再试")
            9 -> manager.hangup("连接失败，请稍后再试")
            10 -> manager.end(reason = "对方无应答")
            else -> manager.end(reason = "无人接听")
        }
    }
}
