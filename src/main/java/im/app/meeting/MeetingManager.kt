/*
 * Keeps one meeting session for the whole process. The join entry points post to the server and
 * pass the response to enter. enter resets per-meeting state, bumps epoch, publishes a Ui into
 * state and binds the shared TRTCCloud, then starts the heartbeat, the end warning and foreground
 * handling. Engine callbacks, server data passed to apply and user actions all rewrite that single
 * Ui snapshot and then call applyVideo, which reconciles the bound TXCloudVideoView surfaces with
 * the engine's started remote views and local preview. Each coroutine captures epoch at launch and
 * drops its result once exit or a later enter has bumped it. Join requests and screen sharing are
 * tracked as separate small state machines in request and shareStage.
 */
package im.app.meeting

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.core.content.ContextCompat
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import im.app.call.CallService
import im.app.call.ongoing
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.ActiveSpeaker
import im.core.presentation.CardUi
import im.core.presentation.MeetingRequestOutcome
import im.core.presentation.MeetingRules
import im.core.presentation.MeetingScreenShare
import im.core.protocol.MeetingInviteResult
import im.core.protocol.MeetingJoinResp
import im.core.protocol.ServerMeeting
import im.data.network.AppApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Process-wide conference owner. UI owns only presentation; audio/screen capture runs here. */
class MeetingManager(
    val context: Context,
    val selfId: Long,
    val deviceId: String,
    val api: AppApi,
) {
    /**
     * enter sets CONNECTING, entering the room or recovered sets IN and lost sets LOST. A LOST snapshot stays in
     * state, but active reports false, the join calls may re-enter the same meeting and apply
     * ignores server data.
     */
    enum class Phase { CONNECTING, IN, LOST }

    /**
     * Immutable snapshot published through state, and every change is a copy of _state.value.
     * videoOn, subOn, talking, speaking and handling hold app user ids, not RTC ids. apply clears
     * pinned once that user is no longer joined.
     */
    data class Ui(
        val selfId: Long, val meetingId: Long, val meeting: ServerMeeting,
        val phase: Phase, val muted: Boolean, val cameraOn: Boolean,
        val speaker: Boolean, val frontCamera: Boolean,
        val videoOn: Set<Long>, val subOn: Set<Long>,
        val talking: Set<Long>, val speaking: Set<Long>,
        val focused: Long?, val pinned: Long?,
        val speakerView: Boolean, val membersOpen: Boolean,
        val bannerHidden: Boolean,
        val handling: Set<Long>,
        val shareStage: MeetingScreenShare.Stage,
        val audioOn: Set<Long> = emptySet(),
        val activeSpeaker: ActiveSpeaker? = null,
        val reconnecting: Boolean = false,
        /** A join request arrived and the host has not opened the list yet. */
        val waiting: Boolean = false,
        /** Join with the camera on (set from the pre-join page). */
        val joinVideo: Boolean = false,
    ) {
        val isHost: Boolean get() = meeting.hostId == selfId
        /** The effective focal participant for layouts: pin → speaker → first peer. */
        val presenter: Long? get() {
            val tiles = tiles
            // A pin counts only while that user is still in tiles, so a pinned user who left falls
            // through to the speaker rule.
            pinned?.takeIf { it in tiles }?.let { return it }
            // Fallbacks: the active speaker if rendered, else the first peer, else self when
            // alone; null only when tiles is empty.
            return activeSpeaker?.userId?.takeIf { it in tiles }
                ?: tiles.firstOrNull { it != selfId }
                ?: tiles.firstOrNull()
        }
        /** Whoever is presenting their screen (null when nobody else is). */
        val sharer: Long? get() = meeting.sharingUserId.takeIf { it > 0L && it != selfId }
        /** Participants to render, in [MeetingRules.ordered] order. */
        val tiles: List<Long> get() = MeetingRules.ordered(meeting, selfId).map { it.userId }
    }


    /**
     * Tracks a pending request to enter a meeting. title and meetingNo stay empty until the first
     * poll fills them. onRequestPolled replaces only a WAITING outcome, so the first settled
     * outcome sticks until beginRequest restarts the request.
     */
    data class JoinRequest(
        val meetingId: Long,
        val requestedAt: Long,
        val title: String,
        val meetingNo: String,
        val outcome: MeetingRequestOutcome,
        val attempt: Long,
        /** Who settled the request (the host's id; 0 for the system). */
        val by: Long = 0L,
    )

    /** A video surface bound to one user's stream, and whether it floats. */
    data class ViewSlot(val userId: Long, val stream: MeetingEngine.Stream, val float: Boolean = false)

    /**
     * Null means no meeting. In this class only enter creates a Ui and only exit sets it back to
     * null; every other writer copies the current value.
     */
    internal val _state = MutableStateFlow<Ui?>(null)
    val state: StateFlow<Ui?> = _state.asStateFlow()

    /**
     * Null when no join request is tracked. beginRequest creates or restarts it, and
     * abandonRequest clears it.
     */
    internal val _request = MutableStateFlow<JoinRequest?>(null)
    val request: StateFlow<JoinRequest?> = _request.asStateFlow()
    /**
     * Set true by enter for a background entry, and reset to false by enter and exit.
     */
    internal val _minimized = MutableStateFlow(false)
    /** Whether the meeting page is minimized. */
    val minimized: StateFlow<Boolean> = _minimized.asStateFlow()

    /**
     * Every Ui, timer and engine change launched here runs on the main thread. leaveBeforeLogout
     * switches to Dispatchers.Main before touching the same state.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Server calls that must finish after local teardown, leave and cancel-join, run here. exit
     * never cancels this scope, and the jobs are kept in lastLeave and lastAbandon so logout can
     * wait for them.
     */
    internal val detached = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * endShareLocally resets this to Long.MAX_VALUE, a value no mark can exceed, so apply cannot
     * stop a share through the mark > seatMark check.
     */
    internal var seatMark = Long.MAX_VALUE
    /**
     * Holds every surface bound with bindView. applyVideo sorts the entries again before use, so
     * insertion order does not decide which surface gets a stream.
     */
    internal val views = LinkedHashMap<TXCloudVideoView, ViewSlot>()
    /**
     * Maps app user id to RTC user id. It is filled from members in enter and apply and from
     * engine callbacks in updateRemote, and applyVideo starts remote views only for users found
     * here.
     */
    internal val rtcIds = HashMap<Long, String>()
    /**
     * Holds the cloud reference, the started main and sub views and the local preview state that
     * applyVideo diffs against.
     */
    internal val engine = MeetingEngine(context, MeetingEngineEvents(this))
    /**
     * Hook that reports whether another call is running; while it returns true, enter refuses to
     * join. It defaults to false.
     */
    var inCall: () -> Boolean = { false }
    /**
     * enter registers this once on the process lifecycle. On each app start it consumes
     * servicePending, so startService runs once for a meeting entered in the background.
     */
    internal val foregroundObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            // A meeting entered in the background gets its service once the app is visible.
            if (!servicePending) return
            servicePending = false
            _state.value?.let { startService(it) }
        }
    }
    /**
     * A separate listener instance handed to ScreenShareService.listener during a share. endShareLocally
     * clears ScreenShareService.listener only while it is still this instance.
     */
    internal val shareListener = EngineEvents()
    /**
     * Created on first use. applyVideo parks the local camera preview here when the camera is on
     * but no bound view shows the local user.
     */
    private val parkView by lazy {
        TXCloudVideoView(context).apply {
            visibility = android.view.View.INVISIBLE; keepScreenOn = true
        }
    }

    /**
     * Session generation, bumped by both enter and exit. For example, a refresh launched in epoch
     * 3 that returns after leave has moved epoch to 4 applies nothing.
     */
    internal var epoch = 0
    internal var heartbeat: Job? = null
    internal var lostTimer: Job? = null
    internal var refetch: Job? = null
    internal var lastLeave: Job? = null
    /**
     * The most recent cancel-join job; leaveBeforeLogout collects it to wait for the server call.
     */
    @Volatile internal var lastAbandon: Job? = null
    /**
     * True while a meeting entered in the background still waits for startService. exit clears it
     * so a later app start does nothing.
     */
    internal var servicePending = false
    internal var projection: MediaProjection? = null
    internal var shareTimer: Job? = null
    /**
     * Counter behind nextMark. refresh takes a mark before fetching so apply can tell how recent
     * the server data is.
     */
    internal var reqMark = 0L
    internal var endWarning: Job? = null
    /**
     * The endBy that the running warning was scheduled for, so an unchanged end time keeps the
     * running timer.
     */
    internal var endWarningAt = 0L
    /**
     * Id of the meeting that already showed its warning; scheduleEndWarning does nothing more for
     * it.
     */
    internal var endWarnedMeeting = 0L
    internal var overlayAsked = false
    /** The process lifecycle observer is added at most once. */
    internal var watching = false

    /**
     * False when there is no meeting or when the connection was lost, even though a LOST snapshot
     * is still held.
     */
    val active: Boolean get() = _state.value?.let { it.phase != Phase.LOST } ?: false

    /**
     * Turns engine callbacks keyed by RTC user id strings into Ui changes. stream and talking go
     * through updateRemote, which resolves the app user id and then reapplies video.
     */
    internal inner class EngineEvents : MeetingEngine.Listener {
        override fun stream(userId: String, main: Boolean, on: Boolean) {
            // main selects videoOn and otherwise subOn. An RTC id that yields no numeric user id
            // is ignored by updateRemote.
            updateRemote(userId) { ui, uid ->
                if (main) ui.copy(videoOn = if (on) ui.videoOn + uid else ui.videoOn - uid)
                else ui.copy(subOn = if (on) ui.subOn + uid else ui.subOn - uid)
            }
        }
        override fun talking(userId: String, on: Boolean) = updateRemote(userId) { ui, uid ->
            ui.copy(talking = if (on) ui.talking + uid else ui.talking - uid)
        }
        override fun speaking(items: List<ImAudio>) {
            val cur = _state.value ?: return
            // The local entry is the one whose id is empty, "0" or our own id.
            val local = items.firstOrNull { it.userId.isEmpty() || it.userId == "0"
                || it.userId == selfId.toString() }
            // The local level updates talking only while unmuted, so a muted user keeps whatever
            // talking flag it had.
            if (local != null && !cur.muted) {
                _state.value = cur.copy(talking = if (local.level > 0) cur.talking + selfId else cur.talking - selfId)
            }
            // speaking is replaced as a whole with remote ids whose level is above zero. For
            // example, levels 12→5 and 34→0 give {12}.
            val remote = items.mapNotNull {
                if (it.level <= 0 || it.userId.isEmpty() || it.userId == "0"
                    || it.userId == selfId.toString()
                ) null else it.userId.toLongOrNull()
            }.toSet()
            // Re-reads _state.value because the local update above may have replaced it; copying
            // cur here would drop that change.
            _state.value = (_state.value ?: return).copy(speaking = remote)
        }
        override fun joined(userId: String) {
            // A join or leave in the room cancels any pending refetch and starts a new one, so a
            // burst of events ends in one refresh tagged with the current epoch.
            refetch?.cancel()
            val refetchEpoch = epoch
            refetch = scope.launch { refresh(refetchEpoch) }
        }
        override fun left(userId: String) {
            refetch?.cancel()
            val refetchEpoch = epoch
            refetch = scope.launch { refresh(refetchEpoch) }
        }
        override fun recovered() {
            // Marks the connection IN, including from LOST, after cancelling lostTimer.
            lostTimer?.cancel()
            val cur = _state.value ?: return
            _state.value = cur.copy(phase = Phase.IN)
        }
        override fun lost() {
            // Keeps the snapshot but marks it LOST. active then reports false, the join calls can
            // re-enter the same meeting and apply ignores further server data.
            _state.value = _state.value?.copy(phase = Phase.LOST)
        }
        override fun projected(projection: MediaProjection?) {
            // A null projection means capture did not start, so the share fails and the seat is
            // released.
            if (projection == null) {
                failShare()
                return
            }
            // The projection is kept so endShareLocally can stop it, and the startup watchdog is
            // cancelled before the stage becomes SHARING.
            this@MeetingManager.projection = projection
            // The SDK captures the screen through this projection and sends it as the SUB stream.
            engine.cloud?.startScreenCapture(
                TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, TRTCCloudDef.TRTCVideoEncParam(),
                TRTCCloudDef.TRTCScreenShareParams().apply { mediaProjection = projection },
            )
            engine.screening = true
            shareTimer?.cancel()
            setShareStage(MeetingScreenShare.Stage.SHARING)
        }
        override fun shareStopped() {
            // Ignored when the stage is already IDLE, so a stop that follows endShareLocally does
            // not release the seat a second time.
            if (_state.value?.shareStage != MeetingScreenShare.Stage.IDLE) {
                endShareLocally(); releaseSeat()
            }
        }
    }

    /**
     * Logs the failure, then reacts by code. 13001 exits the meeting; 13002, 13012 and 13013 show
     * their card text and refetch the meeting; anything else only shows text. Non-API errors have
     * a null code and take the last branch.
     */
    internal fun onOpError(error: Exception) {
        val code = (error as? ApiException)?.code
        ImLog.sink.log('W', "MeetingManager", "meeting op failed ($code)", error)
        when (code) {
            13001 -> exit("会议已结束")
            13002, 13013, 13012 -> {
                Toasts.show(CardUi.text(code))
                val operationEpoch = epoch
                // The refetch is tagged with the current epoch, so it is dropped if the session
                // ends first.
                scope.launch { refresh(operationEpoch) }
            }
            else -> Toasts.show((error as? ApiException)?.let(CardUi::text) ?: CardUi.text(code))
        }
    }

    /**
     * Fetches the meeting and applies it only if the epoch is unchanged. API codes 13000 and 13005
     * exit with a message, and other failures are only logged. Cancellation is rethrown so
     * cancelling refetch really stops the call.
     */
    internal suspend fun refresh(operationEpoch: Int) {
        val current = _state.value ?: return
        try {
            // The mark is taken before the request is sent, so it orders this fetch by send time
            // when apply compares it.
            val mark = nextMark()
            val meeting = api.get(current.meetingId) as ServerMeeting
            if (operationEpoch == epoch) apply(meeting, mark)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            if (operationEpoch != epoch) return
            when (error.code) {
                13000 -> exit("你已离开会议")
                13005 -> exit("你已被主持人移出会议")
                else -> ImLog.sink.log('W', "MeetingManager", "refetch meeting failed", error)
            }
        } catch (error: Exception) {
            ImLog.sink.log('W', "MeetingManager", "refetch meeting failed", error)
        }
    }

    /** Runs a host operation for the current meeting; failures go through [onOpError]. */
    fun hostOp(success: String? = null, onDone: () -> Unit = {}, op: suspend (Ui) -> Unit) {
        // Captures the snapshot and the epoch now, so op runs against this snapshot even if state
        // changes before it runs.
        val current = _state.value ?: return
        val operationEpoch = epoch
        scope.launch {
            try {
                op(current)
                // A result from an old session is dropped: no toast and no onDone.
                if (operationEpoch != epoch) return@launch
                success?.let(Toasts::show)
                onDone()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors from an old session are silently ignored.
                if (operationEpoch == epoch) onOpError(error)
            }
        }
    }

    /**
     * Each null argument is passed as null to api.updateSettings, and onDone runs only if the
     * session is still current.
     */
    fun updateSettings(
        title: String? = null, muteOnJoin: Boolean? = null, allowUnmuteSelf: Boolean? = null,
        locked: Boolean? = null, onDone: () -> Unit = {},
    ) = hostOp(onDone = onDone) { current ->
        api.updateSettings(current.meetingId, title, muteOnJoin, allowUnmuteSelf, locked)
    }

    // ---- Entry creation and join ----

    suspend fun create(
        clientMeetingId: String, title: String, invites: List<Long>,
        muteOnJoin: Boolean, micOn: Boolean, cameraOn: Boolean, replace: Boolean,
    ): List<MeetingInviteResult> {
        // allow_unmute_self is always sent as true, while replace and title are sent only when
        // set.
        val req = buildJsonObject {
            put("client_meeting_id", clientMeetingId)
            if (replace) put("replace", true)
            if (title.isNotBlank()) put("title", title)
            // Invites are deduplicated, so [5, 5, 7] sends [5, 7].
            put("invite_user_ids", JsonArray(invites.distinct().map { JsonPrimitive(it) }))
            putJsonObject("settings") {
                put("mute_on_join", muteOnJoin)
                put("allow_unmute_self", true)
            }
        }
        // The response enters the meeting at once, and its inviteResults are returned to the
        // caller.
        val resp = api.http.post("/meetings", req, MeetingJoinResp.serializer(), true)
        enter(resp, micOn, cameraOn)
        return resp.inviteResults
    }

    suspend fun joinById(id: Long, micOn: Boolean, cameraOn: Boolean, replace: Boolean) {
        // If we are already in this meeting and not LOST, the method only calls
        // MeetingActivity.open and returns instead of posting another join.
        val current = _state.value; if (current != null && current.meetingId == id && current.phase != Phase.LOST) {
            MeetingActivity.open(context); return
        }
        val resp = api.http.post("/meetings/join",
            buildJsonObject { put("meeting_id", id); if (replace) put("replace", true) },
            MeetingJoinResp.serializer(), true)
        enter(resp, micOn, cameraOn)
    }

    suspend fun joinByEvent(eventId: Long, micOn: Boolean, cameraOn: Boolean, replace: Boolean) {
        val current = _state.value
        // The shortcut needs a positive eventId, so an eventId of 0 never matches a meeting that
        // has no event.
        if (current != null && eventId > 0 && current.meeting.eventId == eventId && current.phase != Phase.LOST) {
            MeetingActivity.open(context); return
        }
        val resp = api.http.post("/calendar/events/$eventId/meeting",
            buildJsonObject { if (replace) put("replace", true) },
            MeetingJoinResp.serializer(), true)
        enter(resp, micOn, cameraOn)
    }

    suspend fun joinByNumber(number: String, micOn: Boolean, cameraOn: Boolean, replace: Boolean) {
        // Matches the current meeting by meetingNo; a LOST session posts a fresh join instead.
        val current = _state.value; if (current != null && current.meeting.meetingNo == number && current.phase != Phase.LOST) {
            MeetingActivity.open(context); return
        }
        val resp = api.http.post("/meetings/join",
            buildJsonObject {
                put("meeting_no", number)
                if (replace) put("replace", true)
            }, MeetingJoinResp.serializer(), true)
        enter(resp, micOn, cameraOn)
    }

    fun enter(resp: MeetingJoinResp, micOn: Boolean, cameraOn: Boolean) {
        // A running call takes priority: the server-side join is undone with leaveRemote, and
        // local state is left unchanged.
        if (inCall()) {
            leaveRemote(resp.meeting.meetingId)
            Toasts.show("你正在通话中，请先结束通话")
            return
        }
        // Any previous meeting is torn down locally only; no leaveRemote is sent for it here.
        if (_state.value != null) exit(null)
        epoch++; overlayAsked = false; _minimized.value = false
        rtcIds.clear()
        // The map is rebuilt from this meeting's members only, so no RTC id from an earlier
        // meeting survives.
        resp.meeting.members.forEach { if (it.rtcUserId.isNotEmpty()) rtcIds[it.userId] = it.rtcUserId }
        val meeting = resp.meeting; val host = meeting.hostId == selfId
        // The host is never forced muted by the mute-on-join setting.
        val shouldMute = !(micOn && (!meeting.settings.muteOnJoin || host))
        val meetingId = meeting.meetingId
        // Speaker and front camera start on and share starts IDLE. The phase stays CONNECTING
        // until the engine reports recovered.
        val ui = Ui(
            selfId, meetingId, meeting, Phase.CONNECTING, shouldMute, cameraOn,
            true, true, emptySet(), emptySet(),
            emptySet(), emptySet(), null, null,
            false, false, false, emptySet(), MeetingScreenShare.Stage.IDLE,
        )
        _state.value = ui

        // RTC room entry.
        val rtc = resp.rtc
        // Resets the engine before binding the shared cloud instance and adding the engine's
        // listener to it.
        engine.exit()
        val cloud = TRTCCloud.sharedInstance(engine.context.applicationContext)
        engine.cloud = cloud
        cloud.addListener(engine.listener)
        // The main stream may lower its resolution under load, with a bitrate between 150 and 600;
        // applyVideo requests the small stream below for SMALL slots.
        cloud.setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam().apply {
            videoResolution = 108
            videoResolutionMode = 1
            videoFps = 15
            videoBitrate = 600
            minVideoBitrate = 150
            enableAdjustRes = true
        })
        cloud.enableEncSmallVideoStream(true, TRTCCloudDef.TRTCVideoEncParam().apply {
            videoResolution = 104
            videoResolutionMode = 1
            videoFps = 15
            videoBitrate = 200
            minVideoBitrate = 80
        })
        cloud.enterRoom(TRTCCloudDef.TRTCParams().apply {
            sdkAppId = rtc.sdkAppId.toInt()
            userId = rtc.userId
            userSig = rtc.userSig
            strRoomId = rtc.roomId
            privateMapKey = rtc.privateMapKey
            role = 20
        }, 0)
        // Audio capture always starts, and shouldMute only mutes it, so toggling the mic does not
        // depend on capture being restarted.
        cloud.startLocalAudio(1)
        cloud.muteLocalAudio(shouldMute)
        cloud.enableAudioVolumeEvaluation(true, TRTCCloudDef.TRTCAudioVolumeEvaluateParams().apply {
            interval = 300
        })
        engine.cloud?.deviceManager?.setAudioRoute(TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone)

        // One loop per session: it stops at the next epoch change even if not cancelled. A failed
        // heartbeat is logged and retried after the same 30 s pause.
        heartbeat?.cancel(); val heartbeatEpoch = epoch
        heartbeat = scope.launch {
            while (heartbeatEpoch == epoch) {
                try {
                    api.heartbeat(meetingId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    ImLog.sink.log('W', "MeetingManager", "heartbeat failed", error)
                }
                delay(30_000)
            }
        }
        scheduleEndWarning(meeting)
        // Added once per manager and never removed in this class, so the observer also serves
        // later meetings.
        if (!watching) {
            watching = true
            ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
        }
        // STARTED or later means the app is in the foreground, so the service and
        // MeetingActivity.open run at once.
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            startService(ui)
            MeetingActivity.open(context)
        } else {
            // Background entry is minimized; the service starts once the app is in the foreground.
            servicePending = true
            _minimized.value = true
            postNotification(ui)
        }
        // With the camera on, this starts the local preview, parked on parkView if no view is
        // bound yet.
        applyVideo()
    }

    fun leave() {
        val current = _state.value; if (current != null) {
            // Local teardown comes first. The server leave is skipped for a LOST session.
            exit(null); if (current.phase != Phase.LOST) leaveRemote(current.meetingId)
        }
    }

    /** Leaves the current meeting and waits up to [timeoutMillis] for the remote calls. */
    suspend fun leaveBeforeLogout(timeoutMillis: Long): Unit? {
        // Runs on main because abandonRequest and leave change main-thread state, then collects
        // the jobs those calls left behind.
        val jobs = withContext(Dispatchers.Main) {
            abandonRequest()
            leave()
            listOfNotNull(lastLeave, lastAbandon)
        }
        // With no jobs there is nothing to wait for. Unit means the calls finished, and null from
        // withTimeoutOrNull means the timeout expired.
        if (jobs.isEmpty()) return Unit
        return withTimeoutOrNull(timeoutMillis) { jobs.forEach { job -> job.join() } }
    }

    fun nameOf(userId: Long): String =
        _state.value?.meeting?.member(userId)?.name.orEmpty()

    /**
     * Local teardown only; it never contacts the server, which is why leave pairs it with
     * leaveRemote. endWarning is not cancelled, but its job checks meetingId before showing
     * anything.
     */
    fun exit(reason: String?) {
        if (_state.value == null) return
        epoch++
        heartbeat?.cancel(); lostTimer?.cancel(); refetch?.cancel()
        endShareLocally(); engine.exit()
        CallService.stop(context)
        servicePending = false; cancelNotification(); _minimized.value = false
        _state.value = null
        rtcIds.clear()
        reason?.let(Toasts::show)
    }

    fun leaveRemote(meetingId: Long) {
        // Runs on the detached scope, so it outlives exit; failures are only logged.
        lastLeave = detached.launch {
            try { api.leave(meetingId) } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ImLog.sink.log('W', "MeetingManager", "leave meeting failed", error)
            }
        }
    }

    // ---- Join requests ----

    fun beginRequest(meetingId: Long, requestedAt: Long) {
        val current = _request.value
        // For the same meeting, title and number are kept, outcome and attempt are reset, and the
        // old requestedAt is kept when the new one is 0 or negative. Any other meeting starts a
        // fresh request.
        _request.value = if (current != null && current.meetingId == meetingId)
            current.copy(requestedAt = requestedAt.takeIf { it > 0L } ?: current.requestedAt,
                outcome = MeetingRequestOutcome.WAITING, attempt = 0L)
        else JoinRequest(meetingId, requestedAt, "", "", MeetingRequestOutcome.WAITING, 0L)
    }

    fun abandonRequest(): Job? {
        // The request is always cleared, but only a WAITING one is cancelled on the server; the
        // returned job lets the caller wait for it.
        val current = _request.value ?: return null
        _request.value = null
        if (current.outcome != MeetingRequestOutcome.WAITING) return null
        return cancelRemote(current.meetingId)
    }

    internal fun cancelRemote(meetingId: Long): Job {
        val job = detached.launch {
            try {
                api.cancelJoin(meetingId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ImLog.sink.log('W', "MeetingManager", "cancel join request failed", error)
            }
        }
        lastAbandon = job
        return job
    }

    fun onRequestPolled(m: ServerMeeting) {
        val current = _request.value ?: return
        // Polls for any other meeting are ignored.
        if (current.meetingId != m.meetingId) return
        val updated = current.copy(title = m.title, meetingNo = m.meetingNo)
        val now = System.currentTimeMillis()
        // A status of 2 gives ENDED before membership is looked at.
        val outcome = if (m.status == 2) {
            MeetingRequestOutcome.ENDED
        } else {
            // For a removed member, 150 000 ms after requestedAt gives TIMEOUT while 60 000 ms
            // gives DENIED; a requestedAt of 0 always gives DENIED.
            val member = m.member(selfId)
            if (member == null) MeetingRequestOutcome.GONE
            else when (member.state) {
                "joined" -> MeetingRequestOutcome.ELSEWHERE
                "requesting" -> MeetingRequestOutcome.WAITING
                // A removal two minutes or more after the request is a timeout, not a denial.
                "removed" -> if (member.requestedAt > 0L && now - member.requestedAt >= 120_000L)
                    MeetingRequestOutcome.TIMEOUT else MeetingRequestOutcome.DENIED
                "invited" -> MeetingRequestOutcome.ADMITTED
                else -> MeetingRequestOutcome.GONE
            }
        }
        // A settled outcome sticks: once it is DENIED, a later poll saying requesting only
        // refreshes title and number.
        _request.value = if (current.outcome == MeetingRequestOutcome.WAITING && outcome != MeetingRequestOutcome.WAITING)
            updated.copy(outcome = outcome) else updated
    }

    // ---- Server meeting state ----

    fun apply(meeting: ServerMeeting, mark: Long) {
        val current = _state.value ?: return
        // Data for another meeting, or arriving after LOST, is dropped.
        if (current.meetingId != meeting.meetingId || current.phase == Phase.LOST) return
        // When MeetingRules returns an exit reason, exit shows it and nothing else is applied.
        MeetingRules.exitReason(meeting, selfId, deviceId)?.let { exit(it); return }
        // The host toast shows only on the change to host, not on every poll while host.
        val becameHost = current.meeting.hostId != selfId && meeting.hostId == selfId
        if (becameHost) Toasts.show("你已成为主持人")
        meeting.members.forEach { if (it.rtcUserId.isNotEmpty()) rtcIds[it.userId] = it.rtcUserId }
        val live = MeetingRules.joined(meeting).map { it.userId }.toSet()
        // The banner stays hidden only while requests remain and we did not just become host. Once
        // all requests are handled, the next request shows it again.
        val bannerHidden = current.bannerHidden && !becameHost
            && MeetingRules.requesting(meeting).isNotEmpty()
        // pinned is cleared and speaking is filtered for users who are no longer joined.
        _state.value = current.copy(
            meeting = meeting, bannerHidden = bannerHidden,
            pinned = current.pinned?.takeIf { it in live },
            speaking = current.speaking.filter { it in live }.toSet(),
        )
        // The notification is reposted only when the title changed. The state read here is the
        // value just written above.
        if (meeting.title != current.meeting.title) postNotification(_state.value!!)
        scheduleEndWarning(meeting)
        // Only a server state newer than the seat grant may stop our own share.
        if (current.shareStage in setOf(MeetingScreenShare.Stage.CONSENT, MeetingScreenShare.Stage.STARTING,
                MeetingScreenShare.Stage.SHARING) && meeting.sharingUserId != selfId && mark > seatMark
        ) { endShareLocally(); Toasts.show("主持人已停止你的共享") }
        // Reapplies video because membership and RTC ids may have changed.
        applyVideo()
    }

    /**
     * Returns 1, 2, 3 and so on across all meetings; it is never reset.
     */
    fun nextMark(): Long {
        reqMark++
        return reqMark
    }

    /**
     * For example, endBy at now + 20 min fires in 15 min, endBy at now + 3 min fires at once, and
     * an endBy of 0 or in the past schedules nothing.
     */
    fun scheduleEndWarning(meeting: ServerMeeting) {
        if (meeting.meetingId == endWarnedMeeting) return
        // A live timer for the same endBy is kept, so repeated polls do not restart the countdown.
        if (endWarning?.isActive == true && endWarningAt == meeting.endBy) return
        endWarning?.cancel()
        val now = System.currentTimeMillis()
        // The warning fires five minutes before the scheduled end.
        val delayMillis = if (meeting.endBy <= 0 || now >= meeting.endBy) null
            else (meeting.endBy - 300_000L - now).coerceAtLeast(0L)
        if (delayMillis == null) return
        endWarningAt = meeting.endBy
        endWarning = scope.launch {
            delay(delayMillis)
            // Checks at fire time that the meeting is still current, because exit does not cancel
            // this job.
            if (_state.value?.meetingId == meeting.meetingId && endWarnedMeeting != meeting.meetingId) {
                endWarnedMeeting = meeting.meetingId
                Toasts.show("会议将在 5 分钟后结束")
            }
        }
    }

    /**
     * "abc_42" gives 42. An id without '_' is parsed whole, so "42" gives 42, while "abc" is
     * dropped.
     */
    internal fun updateRemote(rtcUserId: String, change: (Ui, Long) -> Ui) {
        val current = _state.value ?: return
        // RTC user ids end with "_<userId>".
        val userId = rtcUserId.substringAfterLast('_', rtcUserId).toLongOrNull() ?: return
        // Records the mapping so applyVideo can start a view even before the server member list
        // shows the RTC id.
        rtcIds[userId] = rtcUserId; _state.value = change(current, userId); applyVideo()
    }

    // ---- Video binding ----

    fun bindView(view: TXCloudVideoView, slot: ViewSlot) {
        // Binding the same view again replaces its slot.
        views[view] = slot
        applyVideo()
    }

    /**
     * Makes the engine match the current Ui and bound views, calling the SDK only where something
     * differs, so every change simply calls it again. It does nothing until enter has set
     * engine.cloud.
     */
    fun applyVideo() {
        val current = _state.value ?: return
        if (engine.cloud == null) return

        // Sorting by identity hash, then user id, makes the winning surface independent of the
        // order in which views were bound.
        val activeViews = views.entries.sortedWith(
            compareBy<MutableMap.MutableEntry<TXCloudVideoView, ViewSlot>>(
                { System.identityHashCode(it.key) }, { it.value.userId },
            )
        )
        // The first bound surface of each user/stream gets the SDK pipeline.
        val desiredMain = HashMap<String, Pair<TXCloudVideoView, MeetingEngine.Stream>>()
        // At most one sub surface per RTC id.
        val desiredSub = HashMap<String, TXCloudVideoView>()
        var localMainView: TXCloudVideoView? = null
        val wantLocal = current.cameraOn
        for (entry in activeViews) {
            val view = entry.key; val slot = entry.value
            val userId = slot.userId; val stream = slot.stream
            // Only one local surface is used, and only while the camera is on; SUB slots for self
            // are skipped.
            if (userId == selfId) {
                if (stream != MeetingEngine.Stream.SUB && wantLocal && localMainView == null) localMainView = view
                continue
            }
            // Users without a known RTC id get no view yet; updateRemote or apply adds the id and
            // calls this again.
            val rtcId = rtcIds[userId] ?: continue
            if (stream == MeetingEngine.Stream.SUB) {
                // Only streams the engine reported as on are wanted. A bound slot for a user not
                // in videoOn or subOn is left out, so a view started earlier is stopped below.
                if (userId in current.subOn && rtcId !in desiredSub) desiredSub[rtcId] = view
            } else {
                if (userId in current.videoOn && rtcId !in desiredMain) {
                    desiredMain[rtcId] = view to stream
                }
            }
        }

        // With the camera off, any preview stops, including one parked on parkView.
        if (!wantLocal) {
            if (engine.previewing) {
                engine.cloud?.stopLocalPreview()
                engine.previewing = false; engine.localView = null
            }
        } else {
            val front = current.frontCamera
            val localView = localMainView
            if (localView != null) {
                val cloud = engine.cloud
                if (cloud != null) {
                    if (engine.previewing) {
                        // While previewing, only the target surface is switched, and only when it
                        // changed.
                        if (engine.localView !== localView) {
                            cloud.updateLocalView(localView)
                        }
                    } else {
                        cloud.startLocalPreview(front, localView)
                    }
                    engine.localView = localView; engine.previewing = true
                }
            } else {
                val parkView = parkView
                val cloud = engine.cloud
                // Parking happens only when no preview is running; an existing preview keeps its
                // current surface.
                if (cloud != null && !engine.previewing) {
                    // The hidden view keeps the camera running while no page shows it.
                    cloud.startLocalPreview(front, parkView)
                    engine.localView = parkView; engine.previewing = true
                }
            }
        }

        val cloud = engine.cloud ?: return
        // Keys are copied into a list first, so removing entries from mains does not disturb the
        // iteration.
        engine.mains.keys.filter { it !in desiredMain }.forEach { userId ->
            engine.mains.remove(userId) ?: return@forEach
            engine.cloud?.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
        }
        engine.subs.keys.filter { it !in desiredSub }.forEach { userId ->
            engine.subs.remove(userId) ?: return@forEach
            engine.cloud?.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB)
        }
        desiredMain.forEach { (userId, target) ->
            val (view, stream) = target
            val previous = engine.mains[userId]
            // A new user starts the BIG stream and switches to SMALL when the slot asks for it.
            if (previous == null) {
                cloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view)
                if (stream == MeetingEngine.Stream.SMALL) {
                    cloud.setRemoteVideoStreamType(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL)
                }
            } else {
                // For a known user, the view moves and the stream type changes only when they
                // differ from what was recorded.
                if (previous.first !== view) {
                    cloud.updateRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view)
                }
                if (previous.second != stream) {
                    cloud.setRemoteVideoStreamType(userId, stream.trtc)
                }
            }
            engine.mains[userId] = target
        }
        desiredSub.forEach { (userId, view) ->
            val previous = engine.subs[userId]
            when {
                previous == null -> {
                    // Render params are set only when the sub view first starts.
                    cloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, view)
                    cloud.setRemoteRenderParams(
                        userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB,
                        TRTCCloudDef.TRTCRenderParams().apply {
                            fillMode = 1
                        }
                    )
                }
                // An unchanged view issues no SDK call and is not recorded again.
                previous !== view -> {
                    cloud.updateRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, view)
                }
                else -> return@forEach
            }
            engine.subs[userId] = view
        }
    }

    // ---- Server operations ----

    fun memberAction(userId: Long, action: String) = hostOp { current ->
        api.memberAction(current.meetingId, userId, action)
    }

    fun handleRequest(userId: Long, admit: Boolean) {
        val current = _state.value ?: return
        // handling marks users with an admit or deny in flight, so a second tap on the same user
        // is ignored until finally removes the mark.
        if (userId in current.handling) return
        _state.value = current.copy(handling = current.handling + userId)
        val operationEpoch = epoch
        scope.launch {
            try {
                api.handleRequest(current.meetingId, userId, if (admit) "admit" else "deny")
                // Refreshes right away so the admitted or denied user shows correctly.
                if (operationEpoch == epoch) refresh(operationEpoch)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (operationEpoch == epoch) onOpError(error)
            } finally {
                // In an old session the mark is left alone; the new session's Ui starts with an
                // empty handling set anyway.
                if (operationEpoch == epoch) {
                    _state.value = _state.value?.let { it.copy(handling = it.handling - userId) }
                }
            }
        }
    }

    fun invite(userIds: List<Long>) {
        val current = _state.value
        // An empty list or no meeting is a no-op.
        if (current == null || userIds.isEmpty()) return
        val operationEpoch = epoch
        scope.launch {
            try {
                api.invite(current.meetingId, userIds)
                if (operationEpoch == epoch) Toasts.show("已邀请")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (operationEpoch == epoch) onOpError(error)
            }
        }
    }

    /**
     * Failures are only logged, never shown, and only while the session is still current.
     */
    fun releaseSeat() {
        val current = _state.value ?: return
        val operationEpoch = epoch
        scope.launch {
            try {
                api.releaseSeat(current.meetingId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (operationEpoch == epoch) ImLog.sink.log('W', "MeetingShare", "release seat failed", error)
            }
        }
    }

    // ---- Notification and service ----

    fun startService(ui: Ui) {
        val meeting = ui.meeting
        // Passes the title text, the camera flag and the meeting start time to CallService.start.
        CallService.start(context, "会议中 · ${meeting.title}", ui.cameraOn, true, meeting.startedAt)
    }

    fun postNotification(ui: Ui) {
        val meeting = ui.meeting
        // On API 33 and later, nothing is posted without POST_NOTIFICATIONS; 0 is
        // PackageManager.PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != 0
        ) return
        // Failures are swallowed. Notification id 62002 is shared with cancelNotification.
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.notify(
                62002, ongoing(context, meeting.startedAt, true, "会议中 · ${meeting.title}")
            )
        }
    }

    fun cancelNotification() {
        runCatching { context.getSystemService(NotificationManager::class.java)?.cancel(62002) }
    }

    // ============ 编排 / 屏幕共享 ============

    fun toggleCamera() {
        val current = _state.value ?: return
        val ui = current.copy(cameraOn = !current.cameraOn)
        _state.value = ui
        // Only turning the camera on calls startService again, which passes the new camera flag.
        if (ui.cameraOn) {
            startService(ui)
        }
        applyVideo()
    }

    fun setShareStage(stage: MeetingScreenShare.Stage) {
        val current = _state.value ?: return
        // Writes only when the stage changes; without a meeting it does nothing.
        if (current.shareStage != stage) _state.value = current.copy(shareStage = stage)
    }

    fun setSpeakerView(on: Boolean) { val current = _state.value ?: return
        // Reapplies video after the view mode changes.
        _state.value = current.copy(speakerView = on); applyVideo() }

    fun pin(userId: Long?) {
        val current = _state.value ?: return
        // Passing null clears the pin.
        _state.value = current.copy(pinned = userId); applyVideo()
    }

    fun onShareConsent(resultCode: Int, data: Intent?) {
        val current = _state.value ?: return
        // Consent results arriving outside the CONSENT stage are ignored.
        if (current.shareStage != MeetingScreenShare.Stage.CONSENT) return
        // A declined or empty result ends the share and frees the seat.
        if (resultCode != Activity.RESULT_OK || data == null) {
            endShareLocally()
            releaseSeat()
            return
        }
        setShareStage(MeetingScreenShare.Stage.STARTING)
        // Share callbacks reach shareListener through ScreenShareService.listener. A 10 s watchdog fails the
        // share if no projection arrives in time.
        ScreenShareService.listener = shareListener
        watchShare(10_000L)
        val intent = Intent(context, ScreenShareService::class.java)
            .putExtra("code", resultCode).putExtra("data", data)
        // If the service cannot start, a null projection is reported through SizeKt.projected.
        val error = runCatching { context.startService(intent) }.exceptionOrNull()
        if (error != null) {
            ImLog.sink.log('W', "ScreenShareService", "start failed", error)
            ScreenShareService.projected(null)
        }
    }

    /** Fails the share if it has not started within [timeoutMillis]. */
    fun watchShare(timeoutMillis: Long) {
        // Starting a new watchdog cancels the previous one. It fails the share only if the session
        // and the STARTING stage are both unchanged after the timeout.
        shareTimer?.cancel()
        val watchEpoch = epoch
        shareTimer = scope.launch {
            delay(timeoutMillis)
            if (watchEpoch == epoch && _state.value?.shareStage == MeetingScreenShare.Stage.STARTING) failShare()
        }
    }

    fun failShare() {
        // Ignored once IDLE, so a late failure after a stop shows no toast and releases nothing.
        if (_state.value?.shareStage == MeetingScreenShare.Stage.IDLE) return
        endShareLocally()
        Toasts.show("共享屏幕没有开始，请重试")
        releaseSeat()
    }

    fun stopShare() {
        val current = _state.value ?: return
        val shareStage = current.shareStage
        if (shareStage == MeetingScreenShare.Stage.IDLE) return
        endShareLocally()
        // The seat is released for every stage except SEATING.
        if (shareStage != MeetingScreenShare.Stage.SEATING) releaseSeat()
    }

    /**
     * Tolerates repeated calls, since each step checks or clears its own state first.
     */
    fun endShareLocally() {
        shareTimer?.cancel()
        shareTimer = null
        seatMark = Long.MAX_VALUE
        // Clears the listener only if it is still shareListener, leaving any other listener in
        // place.
        if (ScreenShareService.listener === shareListener) ScreenShareService.listener = null
        setShareStage(MeetingScreenShare.Stage.IDLE)
        val projection = projection
        this.projection = null
        if (engine.screening) {
            engine.screening = false
            // A capture stop failure is logged and does not keep the projection or the service
            // from being stopped.
            val error = runCatching { engine.cloud?.stopScreenCapture() }.exceptionOrNull()
            if (error != null) {
                ImLog.sink.log('W', "MeetingEngine", "stop screen capture failed", error)
            }
        }
        if (projection != null) {
            runCatching { projection.stop() }
        }
        // Stopping the service runs even when no share started, and errors are ignored.
        runCatching { context.stopService(Intent(context, ScreenShareService::class.java)) }
    }

    // Ui updates for a user's media flags: [on] adds the user to the set, otherwise removes them.
    internal fun videoFlag(on: Boolean): (Ui, Long) -> Ui = { ui, uid ->
        ui.copy(videoOn = if (on) ui.videoOn + uid else ui.videoOn - uid)
    }

    internal fun subFlag(on: Boolean): (Ui, Long) -> Ui = { ui, uid ->
        ui.copy(subOn = if (on) ui.subOn + uid else ui.subOn - uid)
    }

    internal fun audioFlag(on: Boolean): (Ui, Long) -> Ui = { ui, uid ->
        ui.copy(audioOn = if (on) ui.audioOn + uid else ui.audioOn - uid)
    }

    /** 是否正在进行 [meetingId] 这场会议（LOST 不算）。 */
    fun isActive(meetingId: Long): Boolean =
        _state.value?.let { it.meetingId == meetingId && it.phase != Phase.LOST } == true

    /** 从悬浮窗回到会议页。 */
    fun showMeetingScreen() {
        if (_state.value != null) MeetingActivity.open(context)
    }

    /** 缩小会议页：会议继续，界面收成悬浮窗。 */
    fun minimize() {
        if (_state.value != null) _minimized.value = true
    }

    /** 共享屏幕：先占共享席位，成功后由 [askConsent] 拉起系统录屏授权。 */
    fun startShare(askConsent: () -> Unit) {
        val current = _state.value ?: return
        if (current.shareStage != MeetingScreenShare.Stage.IDLE) return
        setShareStage(MeetingScreenShare.Stage.SEATING)
        val my = epoch
        scope.launch { startShare(this@MeetingManager, _state.value ?: return@launch, my, askConsent) }
    }

    /** 主持人停止 [userId] 的共享。 */
    fun stopOthersShare(userId: Long) {
        val current = _state.value ?: return
        val my = epoch
        scope.launch { runHostOp({ stopOthersShare(this@MeetingManager, it, userId) }, current, my, null) {} }
    }

    /** 主持人全员静音；[allowUnmuteSelf] 为真时成员可以自己解除。 */
    fun muteAll(allowUnmuteSelf: Boolean) {
        val current = _state.value ?: return
        val my = epoch
        scope.launch { runHostOp({ muteAllCoroutine(this@MeetingManager, it, allowUnmuteSelf) as ServerMeeting }, current, my, "已全员静音") {} }
    }

    /** 主持人解除全员静音。 */
    fun unmuteAll() {
        val current = _state.value ?: return
        val my = epoch
        scope.launch { runHostOp({ unmuteAll(this@MeetingManager, it) }, current, my, "已解除全员静音") {} }
    }

    /** 主持人结束会议。 */
    fun end() {
        val ui = _state.value ?: return
        // Snapshot of epoch; if it moves before the call returns, neither exit nor onOpError runs.
        val my = epoch
        scope.launch {
            try {
                api.end(ui.meetingId)
                if (my == epoch) exit(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (my == epoch) onOpError(e)
            }
        }
    }
}
