/*
 * Holds the current call's UI state and the group-call board as state flows, and drives media
 * through the engine. Accepting sends the API requests in a coroutine, then updates the board,
 * records the call id in preferences and enters the room. It also starts a 30-second timeout whose
 * action is a numbered CallAction. Ending a call cancels the timer and bumps an epoch so in-flight
 * results are dropped, then clears the state after a linger. checkActive replays server-side calls
 * through apply and removes a stale recorded id.
 */
package im.app.call

import android.content.SharedPreferences
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.GroupCallBoard
import im.core.protocol.ServerCall
import im.data.network.AppApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 通话编排器：持有通话 UI 状态（[state]）与群通话白板（[board]），媒体由 [TrtcEngine] 承担。
 */
class CallManager(private val api: AppApi, private val engine: TrtcEngine, private val selfId: Long, private val prefs: SharedPreferences, private val scope: CoroutineScope) {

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
        val participants: List<Long> = emptyList(),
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

    /** 超时定时器：到时执行回调。 */
    private var timer: Job? = null

    /** 每次结束通话递增，用于丢弃过期的异步结果。 */
    private var epoch: Int = 0

    /** 接听时切换为音频的请求是否仍在进行。 */
    @Volatile
    private var mediaPending: Boolean = false

    /**
     * Maps a small integer code to one action on the manager, so a single class can serve as a
     * timer callback; accept uses code 8, and codes above 10 fall to the else branch.
     */
    private class CallAction(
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
                7 -> manager.end(hint = "未接听")
                8 -> manager.hangup("连接失败，请稍后再试")
                9 -> manager.hangup("连接失败，请稍后再试")
                10 -> manager.end(hint = "对方无应答")
                else -> manager.end(hint = "无人接听")
            }
        }
    }

    private val _state = MutableStateFlow<Ui?>(null)

    /** 非空即显示通话页；null = 无通话。 */
    val state: StateFlow<Ui?> = _state.asStateFlow()

    private val _board = MutableStateFlow(GroupCallBoard())

    /** 群通话白板。 */
    val board: StateFlow<GroupCallBoard> = _board.asStateFlow()

    /**
     * Also true while the state sits in ENDED during the linger, until end clears it.
     */
    val active: Boolean
        get() = _state.value != null

    /** 视频渲染接线（由 ui 层注入）。 */
    var onApplyVideo: () -> Unit = {}

    fun applyVideo() {
        onApplyVideo()
    }

    fun toggleCamera() {
        val value = _state.value ?: return
        _state.value = value.copy(cameraOff = !value.cameraOff)
        // The state is written first so the injected video wiring reads the new cameraOff value;
        // until the UI layer injects it, this is a no-op.
        applyVideo()
    }

    fun hangup(hint: String?) {
        end(hint = hint)
    }

    /** 被叫接听；[toAudio] 为 true 时先把通话切为音频再接听。 */
    fun accept(toAudio: Boolean) {
        val ui = _state.value ?: return
        // Snapshot of the epoch. If end runs while the requests are in flight, the epoch no longer
        // matches and the results are ignored.
        val my = epoch
        // Set only when switching to audio, and cleared once the media request succeeds or any
        // request fails.
        mediaPending = toAudio
        _state.value = ui.copy(phase = Phase.ACCEPTING)
        scope.launch {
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
                return@launch
            }
            if (my != epoch) return@launch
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
            startTimer(30000L, CallAction(this@CallManager, 8))
        }
    }

    /** 拉取服务端进行中的通话并应用；本机记录的未结束通话已不在其中时清掉记录。 */
    suspend fun checkActive() {
        // 0 means no call has been recorded.
        val orphan = prefs.getLong("orphan_call_id", 0L)
        val calls = api.calls()
        withContext(Dispatchers.Main) {
            for (call in calls) {
                // The recorded id is passed only when no call is showing; otherwise 0 is passed.
                apply(call, null, if (active) 0L else orphan)
            }
            // The record is dropped only when no call is showing and the server lists no call with
            // that id.
            if (orphan != 0L && !active && calls.none { it.callId == orphan }) {
                prefs.edit().remove("orphan_call_id").apply()
            }
        }
    }

    /** 应用服务端通话快照；[orphan] 为本机记录的未结束通话 id（0 = 无）。 */
    fun apply(call: ServerCall, peerName: String?, orphan: Long, hint: String? = null) {
        // The board takes every snapshot, even when no call is showing or the ids differ.
        _board.value = _board.value.apply(call)
        val value = _state.value ?: return
        if (value.callId != call.callId) return
        // A null hint keeps the hint already shown.
        _state.value = value.copy(
            participants = if (value.group) call.participants else value.participants,
            hint = hint ?: value.hint
        )
    }

    private fun startTimer(ms: Long, onTimeout: () -> Unit) {
        // Only one timeout is pending at a time, because a new timer cancels the previous one.
        timer?.cancel()
        timer = scope.launch {
            delay(ms)
            onTimeout()
        }
    }

    /** 进入终态并带上提示；[linger] 毫秒后若仍为终态则清空。 */
    fun end(linger: Long = 1500L, hint: String? = null) {
        timer?.cancel()
        timer = null
        // Incremented even when there is no state, so pending accept results are still discarded.
        epoch++
        val value = _state.value ?: return
        _state.value = value.copy(phase = Phase.ENDED, hint = hint)
        scope.launch {
            if (linger > 0L) {
                delay(linger)
            }
            // Clears only if nothing replaced the ended state during the linger; a newer call in
            // another phase stays shown.
            if (_state.value?.phase == Phase.ENDED) {
                _state.value = null
            }
        }
    }
}
